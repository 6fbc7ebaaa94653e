/*
 * Checked throwable raised by PixelProfile when a clip has no usable audio file.
 */
package org.elrotra.bpmdj.mixedit.analysis4;

public class LayoutException extends Throwable {
}
