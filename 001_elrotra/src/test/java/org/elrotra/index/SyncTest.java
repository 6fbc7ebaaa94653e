package org.elrotra.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.elrotra.cache.BlobRecord;
import org.elrotra.cache.CounterRecord;
import org.elrotra.cache.ItemList;
import org.elrotra.cache.ObjectTags;
import org.elrotra.cache.ObjectTagsModule;
import org.elrotra.cache.SlotRecord;
import org.elrotra.cache.StorageRoot;
import org.elrotra.cache.TagNode;
import org.elrotra.cache.TaggedRecord;
import org.elrotra.cache.TagsRoot;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.engine.core.TestEngine;
import org.elrotra.engine.tasks.Connection;
import org.elrotra.wire.Message;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncTest {
	@TempDir
	Path dir;

	/**
	 * One tag library in its own engine. The library reaches its stores through statics, so a side
	 * puts its own back before it handles a message.
	 */
	class Side {
		final TestEngine engine;
		final Object[] statics;
		Handler handler;

		Side(String name, String... labels) throws IOException {
			engine = TestEngine.open(Files.createDirectory(dir.resolve(name)));
			Updater u = (Updater) engine.storage.newRecord(Updater::new);
			u.update(2, 8);
			StringIndex names = new StringIndex(TaggedRecord.manager);
			for (String l : labels)
				names.findOrCreate(l);
			statics = new Object[] { CacheEngine.instance, TaggedRecord.manager, TagNode.registry,
					ObjectTags.manager, StorageRoot.pageType, StorageRoot.timeType, StorageRoot.tagsRoot,
					TagsRoot.nodeType, ObjectTagsModule.byPosition, ObjectTagsModule.byValue,
					ObjectTagsModule.byPair, HashNodeType.empty };
			Handler.sharedIndex = null;
		}

		void activate() {
			Object[] s = statics;
			CacheEngine.instance = (CacheEngine) s[0];
			TaggedRecord.manager = (TreeIndex) s[1];
			TagNode.registry = (TreeStore) s[2];
			ObjectTags.manager = (Context) s[3];
			StorageRoot.pageType = (org.elrotra.cache.PageKeyComparator) s[4];
			StorageRoot.timeType = (org.elrotra.cache.PageTimeComparator) s[5];
			StorageRoot.tagsRoot = (Counter) s[6];
			TagsRoot.nodeType = (org.elrotra.cache.TagComparator) s[7];
			ObjectTagsModule.byPosition = (org.elrotra.cache.IndexComparator) s[8];
			ObjectTagsModule.byValue = (org.elrotra.cache.ValueComparator) s[9];
			ObjectTagsModule.byPair = (Tracker) s[10];
			HashNodeType.empty = (TreeNode) s[11];
			Handler.sharedIndex = null;
		}

		List<String> labels() {
			activate();
			List<String> l = new ArrayList<>();
			for (Object i : TaggedRecord.manager.childrenOf(new PackedIntArray()))
				l.add(((Item) i).getLabel().toString());
			l.sort(null);
			return l;
		}

		/** what the program's connection does with the messages of the item syncer */
		void deliver(Message m) {
			activate();
			if (m instanceof SlotRecord)
				handler.endFrame((SlotRecord) m);
			else if (m instanceof CountedList)
				handler.compareWith((CountedList) m);
			else if (m instanceof BlobRecord)
				handler.receive((BlobRecord) m);
			else if (m instanceof ItemList)
				handler.applyItems((ItemList) m);
			else if (m instanceof CounterRecord)
				handler.requestFlush();
		}
	}

	/** Messages stay in memory: send queues them for the other side. */
	static class Pipe extends Connection {
		final ArrayDeque<Object[]> queue;
		Side to;

		Pipe(SocketChannel channel, ArrayDeque<Object[]> queue) {
			super(null, channel);
			this.queue = queue;
		}

		@Override
		public void send(Message m) {
			queue.add(new Object[] { to, m });
		}
	}

	@Test
	void differentIndexesReachTheSameContent() throws IOException {
		Side a = new Side("a", "rock", "jazz", "folk");
		Side b = new Side("b", "jazz", "blues");
		assertNotEquals(a.labels(), b.labels());

		ArrayDeque<Object[]> queue = new ArrayDeque<>();
		try (ServerSocketChannel server = ServerSocketChannel.open();
				SocketChannel c1 = SocketChannel.open();
				SocketChannel c2 = SocketChannel.open()) {
			server.bind(new InetSocketAddress("127.0.0.1", 0));
			c1.connect(server.getLocalAddress());
			c2.connect(server.getLocalAddress());
			Pipe toB = new Pipe(c1, queue), toA = new Pipe(c2, queue);
			toB.to = b;
			toA.to = a;
			a.activate();
			a.handler = new Handler(toB);
			b.activate();
			b.handler = new Handler(toA);
			a.activate();
			a.handler.begin();
			b.activate();
			b.handler.begin();
			for (int n = 0; !queue.isEmpty(); n++) {
				assertTrue(n < 1000, "sync does not settle");
				Object[] next = queue.poll();
				((Side) next[0]).deliver((Message) next[1]);
			}
		}
		assertEquals(List.of("blues", "folk", "jazz", "jazz", "rock"), a.labels());
		assertEquals(a.labels(), b.labels());
	}

	@Test
	void aPeerAnnouncingAHugeMessageIsRefused() throws IOException {
		try (ServerSocketChannel server = ServerSocketChannel.open(); SocketChannel peer = SocketChannel.open()) {
			server.bind(new InetSocketAddress("127.0.0.1", 0));
			peer.connect(server.getLocalAddress());
			peer.write(ByteBuffer.allocate(4).putInt(0, Integer.MAX_VALUE));
			peer.shutdownOutput();
			Connection c = new Connection(null, server.accept());
			assertThrows(IOException.class, c::readAvailable);
		}
	}
}
