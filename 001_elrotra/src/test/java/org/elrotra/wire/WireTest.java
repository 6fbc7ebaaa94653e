package org.elrotra.wire;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.TreeMap;

import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.cache.ItemRecord;
import org.elrotra.store.file.Page;
import org.elrotra.store.file.PageSource;
import org.junit.jupiter.api.Test;

class WireTest {
	/** Pages kept in memory. */
	static class Memory extends PageSource {
		final TreeMap<Long, Page> pages = new TreeMap<>();

		@Override
		public Page getPage(long offset) {
			return pages.computeIfAbsent(offset / 4096, k -> new Page(k * 4096));
		}
	}

	/** One field of every kind, the nested message and the message list through ItemRecord. */
	static class All implements Message {
		int i;
		long l;
		float f;
		double d;
		float[] fs;
		int[] is;
		long[] ls;
		byte[] bs;
		String s;
		final ByteString blob = new ByteString();
		final ByteStringList list = new ByteStringList();
		ItemRecord one = new ItemRecord();
		final ArrayList<ItemRecord> many = new ArrayList<>();

		@Override
		public int serializedSize() {
			return WireSizes.taggedIntSize(1, i) + WireSizes.taggedLongSize(2, l) + WireSizes.taggedFloatSize(3)
					+ WireSizes.taggedDoubleSize(4) + WireSizes.taggedFloatArraySize(5, fs)
					+ WireSizes.taggedIntArraySize(6, is) + WireSizes.taggedLongArraySize(7, ls)
					+ WireSizes.taggedBytesSize(8, bs) + WireSizes.taggedStringSize(9, s)
					+ WireSizes.taggedBlobSize(10, blob) + WireSizes.taggedBlobListSize(11, list)
					+ WireSizes.taggedMessageSize(12, one) + WireSizes.taggedMessageListSize(13, many);
		}

		@Override
		public void writeTo(WireWriter w) {
			w.writeTaggedInt(1, i);
			w.writeTaggedLong(2, l);
			w.writeTaggedFloat(3, f);
			w.writeTaggedDouble(4, d);
			w.writeTaggedFloatArray(5, fs);
			w.writeTaggedIntArray(6, is);
			w.writeTaggedLongArray(7, ls);
			w.writeTaggedBytes(8, bs);
			w.writeTaggedString(9, s);
			w.writeTaggedBlob(10, blob);
			w.writeTaggedBlobList(11, list);
			w.writeTaggedMessage(12, one);
			w.writeTaggedMessageList(13, many);
		}

		@Override
		public void readFrom(BufferReader r) {
			i = r.readIntField(1);
			l = r.readLongField(2);
			f = r.readFloatField(3);
			d = r.readDoubleField(4);
			fs = r.readFloats(5);
			is = r.readInts(6);
			ls = r.readLongs(7);
			bs = r.readBytesField(8);
			s = r.readString(9);
			r.readValue(10, blob);
			r.readValues(11, list);
			if (r.hasBytes(12))
				r.readMessage(one);
			int n = r.readFixedField(13);
			while (n-- > 0)
				many.add(new ItemRecord());
			r.readEach(many);
		}
	}

	static ItemRecord item(long version, String keys) {
		ItemRecord r = new ItemRecord();
		r.setVersion(version);
		r.setKeys(new ByteString(keys));
		r.setSize(-3);
		return r;
	}

	@Test
	void everyFieldKindRoundTrips() {
		All a = new All();
		a.i = -7;
		a.l = -(1L << 40);
		a.f = 1.5f;
		a.d = -2.25;
		a.fs = new float[] { 1f, -0.5f };
		a.is = new int[] { 3, -4, 1 << 30 };
		a.ls = new long[] { 5L, Long.MIN_VALUE };
		a.bs = new byte[] { 1, 2, (byte) 255 };
		a.s = "h\u00e9llo";
		a.blob.setText("blob");
		a.list.addValue(new ByteString("x"));
		a.list.addBytes(null);
		a.list.addValue(new ByteString("yz"));
		a.one = item(9, "one");
		a.many.add(item(1L << 50, "first"));
		a.many.add(item(-2, ""));

		Memory m = new Memory();
		WireWriter w = new WireWriter(m);
		w.setPosition(4090); // the message crosses a page boundary
		w.writeVarInt(a.serializedSize());
		long start = w.getOffset();
		a.writeTo(w);
		assertEquals(a.serializedSize(), w.getOffset() - start);

		All b = new All();
		BufferReader r = new BufferReader(m);
		r.reset(4090);
		r.readDelta();
		b.readFrom(r);
		assertEquals(a.i, b.i);
		assertEquals(a.l, b.l);
		assertEquals(a.f, b.f);
		assertEquals(a.d, b.d);
		assertArrayEquals(a.fs, b.fs);
		assertArrayEquals(a.is, b.is);
		assertArrayEquals(a.ls, b.ls);
		assertArrayEquals(a.bs, b.bs);
		assertEquals(a.s, b.s);
		assertTrue(a.blob.equalsValue(b.blob));
		assertTrue(a.list.sameAs(b.list), b.list.toString());
		assertEquals(a.one, b.one);
		assertEquals(a.many, b.many);

		// a reader that wants only the last field skips every other kind on the way
		r.reset(4090);
		r.readDelta();
		assertEquals(2, r.readFixedField(13));
	}

	@Test
	void readLongRightAfterResetLoadsThePage() {
		Memory m = new Memory();
		new WireWriter(m).writeFixedLong(0x0102030405060708L);
		BufferReader r = new BufferReader(m);
		r.reset(0);
		assertEquals(0x0102030405060708L, r.readLong());
	}
}
