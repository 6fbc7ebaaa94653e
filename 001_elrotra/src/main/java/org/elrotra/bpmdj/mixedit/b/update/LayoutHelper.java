/*
 * Rewrites transitions whose mode still holds an old numeric layout into an explicit source/target
 * pair, either for one transition or for every transition in the primary index, wrapping each in
 * its song's enter/exit nest calls.
 */
package org.elrotra.bpmdj.mixedit.b.update;

import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.Transition;

/**
 * This helper translates the old-fashioned track layouts into
 * the new general track layouting.
 *
 */
public class LayoutHelper {
	public static void applyLayout(Transition t){
		int layout = t.getMode();
		// Any nonzero bits 16 to 23 mark a newer mode, which is left as is.
		if (((layout>>16) & 0xFF) != 0)
			return; // not an old-style layout
		t.clearLayout();
		int source = 1, target=1;
		// Modes outside 2 to 6 keep the pair 1,1; mode 3, for example, becomes source 1284, target
		// 1796.
		switch(layout){
		case 2:source = 1796;target = 1284;t.setCrossfade(10.0);t.setBpm(10.0);t.setFadeOut(3.0);t.setFadeIn(3.0);break;
		case 3:source = 1284;target = 1796;break;
		case 4:source =target = 4;break;
		case 5:source =target = 2;break;
		case 6:source=target = 3;break;
		}
		t.setPair(source, target);
	}
	
	
	static void applyLayoutToAll(){
		for(Transition t: (Iterable<Transition>) (Iterable<?>) Transition.manager.getPrimaryIndex()){
			Song song = t.getMarker();
			song.enterNest();
			applyLayout(t);
			song.exitNest();
		}
	}

}
