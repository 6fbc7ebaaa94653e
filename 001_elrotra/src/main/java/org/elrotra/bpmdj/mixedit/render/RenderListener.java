package org.elrotra.bpmdj.mixedit.render;

/**
 * Told when rendered images changed and the view must be painted again; may be called from any
 * thread.
 */
public interface RenderListener {
	void onRepaintRequest();
}
