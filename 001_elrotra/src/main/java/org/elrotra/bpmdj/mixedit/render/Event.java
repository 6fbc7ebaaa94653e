package org.elrotra.bpmdj.mixedit.render;

/**
 * Something that happened to the mix and is shown on its view (MixController.addEvent passes it
 * to View.showEvent, which paints the view again).
 */
public class Event {
}
