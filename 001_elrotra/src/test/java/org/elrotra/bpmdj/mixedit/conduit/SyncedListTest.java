package org.elrotra.bpmdj.mixedit.conduit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.elrotra.events.Scheduler;
import org.junit.jupiter.api.Test;

/** The follower of a list (how the manager learns of added and removed peers and connections). */
class SyncedListTest {
	@Test
	void followerSeesEachAddAndRemoveOnceUntilDetached() {
		Scheduler s = new Scheduler();
		ObservableList list = new ObservableList();
		List<String> seen = new ArrayList<>();
		SyncedList follower = new SyncedList(s, list) {
			@Override
			public void addItem(Object o) {
				seen.add("+" + o);
			}

			@Override
			public void removeItem(Object o) {
				seen.add("-" + o);
			}
		};
		list.addItem("a");
		list.addItem("b");
		s.runDueEvents();
		list.removeItem("a");
		list.addItem("c");
		list.removeItem("c");
		s.runDueEvents();
		assertEquals(List.of("+a", "+b", "-a"), seen);

		follower.detach();
		list.addItem("d");
		s.runDueEvents();
		assertEquals(3, seen.size());
	}
}
