package org.elrotra.index;

import org.elrotra.cache.TaggedRecord;

import java.util.ArrayList;
import java.util.TreeSet;

import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;

public class TreeDiffer {

	StringIndex reader;
	final TreeStore tree;

	public TreeDiffer(TreeStore cache) {
		tree = cache;
		reader = new StringIndex(TaggedRecord.manager);
	}

	public TreeSet diff(ByteStringList a, ByteStringList b, ByteStringList c) {
		if (c != null && b != null) {
			for (ByteString x : c) {
				if (b.contains(x))
					return new TreeSet();
			}
		}
		return tree.collect(collectNodes(a), collectNodes(b), collectNodes(c));
	}

	public ArrayList collectNodes(ByteStringList a) {
		ArrayList array = new ArrayList();
		if (a == null)
			return array;
		for (ByteString b : a) {
			ArrayList subArray = reader.findAll(b);
			if (subArray.size() == 0)
				continue;
			array.add(subArray);
		}
		return array;
	}
}
