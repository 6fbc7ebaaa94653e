package org.elrotra.bpmdj.mixedit.info;

import org.elrotra.bpmdj.mixedit.beatgraph.Counters;

/**
 * The file's size and times, as copied from a Counters message.
 */
public class FileCounters extends Counters {
}
