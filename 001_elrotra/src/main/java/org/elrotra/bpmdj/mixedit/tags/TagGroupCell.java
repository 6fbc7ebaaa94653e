/*
 * Groups the items that share one label, then on refresh shows that label with a count taken from
 * a ColorCluster built over all the collected items.
 */
package org.elrotra.bpmdj.mixedit.tags;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.constraints.ColorCluster;
import org.elrotra.index.Item;

class TagGroupCell extends TagCell {
	
	public final ArrayList<Item> items = new ArrayList<>();

	public TagGroupCell() {}

	void clear() {
		items.clear();
	}

	public void addEntry(Item item) {
		items.add(item);
	}
	
	public void refresh() {
		// An empty group shows blank text and a zero count. Otherwise the first item's label
		// stands for the whole group.
		if (items.isEmpty()) {
			setCount(0);
			setText("");
		} else {
			setCount(new ColorCluster(items).size());
			setText(items.get(0).getLabel().toString());
		}
	}
	
}
