package org.elrotra.bpmdj.mixedit.playlist.action;

/** Base class for actions that wrap their body in a {@link #execute} call
 *  inside the standard begin/end recording pair.
 */
abstract class TemplateAction extends EditAction {
    TemplateAction(String label) {
        super(label);
    }

    public abstract void execute();

    /**
     * The body runs between begin and end recording, so the before and after snapshots bracket it.
     */
    public void run() {
        beginRecording();
        execute();
        endRecording();
    }
}
