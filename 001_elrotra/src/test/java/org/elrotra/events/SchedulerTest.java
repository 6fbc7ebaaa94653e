package org.elrotra.events;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SchedulerTest {
	@Test
	void dueTasksRunByDeadlineThenByCreation() {
		Scheduler s = new Scheduler();
		List<String> order = new ArrayList<>();
		long now = System.currentTimeMillis();
		class Task extends ScheduledTask {
			final String name;

			Task(String name, long deadline) {
				super(s);
				this.name = name;
				s.reschedule(this, deadline);
				schedule();
			}

			@Override
			public void execute() {
				order.add(name);
			}
		}
		new Task("late", now - 10);
		new Task("early", now - 30);
		new Task("early too", now - 30);
		Task future = new Task("future", now + 60000);
		s.runDueEvents();
		assertEquals(List.of("early", "early too", "late"), order);

		// a task that is not due yet stays queued until its deadline
		s.reschedule(future, now - 1);
		s.runDueEvents();
		assertEquals(List.of("early", "early too", "late", "future"), order);
	}
}
