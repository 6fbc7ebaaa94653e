/*
 * Orders Node2 objects by ascending index, the ordering CacheStore's pending sets use; equal
 * indexes compare as 0.
 */
package org.elrotra.cache2;

import java.util.Comparator;

public class NodeComparator implements Comparator {

	public final static NodeComparator INSTANCE = new NodeComparator(); 

	public int compareNodes(Node2 a, Node2 b) {
		if(a.index == b.index){
			return 0;
		}else if(a.index < b.index){
			return -1;
		}else{
			return 1;
		}
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareNodes((Node2)o1, (Node2)o2);
	}
}
