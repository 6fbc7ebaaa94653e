/*
 * Cached reference that starts at index 0. On load it resolves its current index to a
 * ConstraintView through TagSearchSettings.createItem, which gets or creates the view from the
 * engine cursor.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.constraints.ConstraintView;
import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class BeatgraphTokenSource extends CachedRef {

	public BeatgraphTokenSource() {
		super(0);
	}

	protected ConstraintView createToken() {
		ConstraintView p = TagSearchSettings.createItem(index);
		return p;
	}

	@Override
	protected Record load() {
		return createToken();
	}
}
