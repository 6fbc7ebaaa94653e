/*
 * Keeps tasks ordered by deadline and creation sequence and runs the due ones when its driver
 * calls runDueEvents. Enqueueing wakes the driver only if the deadline is earlier than nextWake,
 * and not while a drain is running, since the drain loop reaches the task itself. The lock is
 * released around each execute so tasks can schedule others.
 */
package org.elrotra.events;

import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Scheduler can accept ScheduledTasks and execute them in time order.
 * Due tasks are executed by {@link Scheduler#runDueEvents()}.
 *
 */
public class Scheduler {
    /**
     * Static, so every Scheduler instance shares this one fair lock.
     */
    static final ReentrantLock lock = new ReentrantLock(true);

    public static Scheduler defaultScheduler = new Scheduler();

    final TreeSet<ScheduledTask> events = new TreeSet<ScheduledTask>((a, b) -> {
        if (a.deadline < b.deadline) {
            return -1;
        }
        if (a.deadline > b.deadline) {
            return 1;
        }
        // Equal deadlines fall back to creation sequence, so tasks 5 and 9 with the same deadline
        // run 5 first and are never merged by the set.
        return Integer.compare(a.sequence, b.sequence);
    });

    private SchedulerDriver driver;

    // Indicates a wake request has arrived.
    // Cleared before each task is executed.
    public boolean wakeRequested;

    boolean draining = false;

    long nextWake = Long.MAX_VALUE;

    public Scheduler() {
        super();
    }

    final public void reschedule(ScheduledTask task, long time) {
        // A TreeSet element must not change its sort key in place, so a queued task is removed
        // before the deadline changes and added back after.
        if (task.queued) {
            events.remove(task);
        }

        task.deadline = time;

        if (task.queued) {
            events.add(task);
        }

    }

    // Must be executed atomically -- hold scheduler lock
    public void enqueue(ScheduledTask task) {
        events.add(task);
        if (draining) {
            return;
        }

        long deadline = task.deadline;
        wakeDriver(deadline);
    }

    private void wakeDriver(long deadline) {
        if (deadline < nextWake && driver != null) {
            SchedulerDriver wakePin = driver;
            nextWake = deadline;
            wakePin.wake(deadline);
        }
    }

    public void runDueEvents() {
        lock.lock();
        draining = true;
        // Resetting lets wakeDriver reach the driver again for the first future task found below.
        nextWake = Long.MAX_VALUE;
        while (true) {
            if (events.size() == 0) {
                draining = false;
                lock.unlock();
                break;
            }

            ScheduledTask task = events.first();
            long now = System.currentTimeMillis();
            long deadline = task.deadline;
            if (deadline > now) {
                wakeDriver(deadline);
                draining = false;
                lock.unlock();
                break;
            }

            this.events.remove(task);
            task.advance(now);

            wakeRequested = false;

            lock.unlock();
            task.execute();
            lock.lock();
        }

        // Here nextWake is the deadline last passed to wakeDriver, or Long.MAX_VALUE when the
        // queue emptied.
        onWake(nextWake);
    }

    // Hook called after the due events have been run.
    public void onWake(long nextWake) {
    }

    public ThreadDriver newTimer() {
        ThreadDriver timer = new ThreadDriver();
        setDriver(timer);
        return timer;
    }

    public void setDriver(SchedulerDriver driver) {
        driver.scheduler = this;
        lock.lock();
        this.driver = driver;
        if (this.driver != null && events.size() != 0) {
            ScheduledTask first = events.first();
            wakeDriver(first.deadline);
        }
        lock.unlock();
    }
}
