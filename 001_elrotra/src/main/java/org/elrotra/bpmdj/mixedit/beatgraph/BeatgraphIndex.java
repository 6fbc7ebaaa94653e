/*
 * Page store for FlaggedItem records that publishes itself as the token registry and builds four
 * sorted indexes once loading ends. BeatgraphToken reaches these indexes through its static
 * registry.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.CueFinder;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;

public class BeatgraphIndex extends PageStore {

	public static BeatOrderComparator beatOrder;
	public static BeatPositionComparator beatPositionOrder;
	public static PositionOrderComparator positionOrder;
	public static OrderComparator voiceOrder;

	public BeatgraphIndex (CacheStore controller) {
		super(controller,FlaggedItem::new);
		// The cast throws unless this object is a CueFinder, so construction succeeds only for
		// such subclasses.
		BeatgraphToken.registry = (CueFinder) this;
	}

	@Override
	public void onLoaded() {
		// The four static indexes stay null until onLoaded runs. The numbers passed to createEntry
		// are distinct for each index.
		beatOrder = (BeatOrderComparator) this.<BeatOrderComparator>createEntry(BeatOrderComparator::new,this,99);
		beatPositionOrder = (BeatPositionComparator) this.<BeatPositionComparator>createEntry(BeatPositionComparator::new,this,100);
		positionOrder = (PositionOrderComparator) this.<PositionOrderComparator>createEntry(PositionOrderComparator::new,this,101);
		voiceOrder = (OrderComparator) this.<OrderComparator>createEntry(OrderComparator::new,this,102);
	}

}
