package org.elrotra.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LockTest {
	@Test
	void readersShareAndAWriterWaitsForThem() throws Exception {
		List<String> order = new CopyOnWriteArrayList<>();
		LockFacade.acquireShared();
		order.add("read 1");

		// a second reader gets in while the first one reads
		Thread reader = new Thread(() -> {
			LockFacade.acquireShared();
			order.add("read 2");
			LockFacade.releaseShared();
		});
		reader.start();
		reader.join(5000);
		assertEquals(List.of("read 1", "read 2"), order);

		// a writer has to wait until the reads are done
		CountDownLatch started = new CountDownLatch(1);
		Thread writer = new Thread(() -> {
			started.countDown();
			LockFacade.acquireExclusive();
			order.add("write");
			LockFacade.acquireExclusive(); // the owner may enter again
			LockFacade.releaseExclusive();
			LockFacade.releaseExclusive();
		});
		writer.start();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		order.add("release 1");
		LockFacade.releaseShared();
		writer.join(5000);
		assertEquals(List.of("read 1", "read 2", "release 1", "write"), order);

		// nobody holds it any more, so a try at once succeeds
		assertTrue(LockFacade.tryAcquire(0));
		LockFacade.releaseExclusive();
	}
}
