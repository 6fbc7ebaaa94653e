package org.elrotra.engine.core;

import org.elrotra.cache.StoreHeader;
import org.elrotra.cache2.BitLayout;

/**
 * Linked list of page id chunks; the head is polled and the tail appended.
 */
public class ChunkList extends StoreHeader
{
	public IntChunk pollChunk()
	{
		IntChunk head = (IntChunk) this.head.getValue();
		
		if (head == null)
			return null;

		// If the head is also the last chunk, clear both ends
		IntChunk blockHead = (IntChunk) tail.getValue();
		// Last chunk left: both slots are reset to 0, which makes isEmpty report true.
		if(head == blockHead)
		{
			setHeadSlot(0);
			setTailSlot(0);
			
			return head;
		}		
		
		IntChunk tail = (IntChunk) head.header.getValue();
		head.setHeaderId(0);
		
		setHead(tail);
		tail.setFooterId(0);
		
		return head;
	}
	
	public void addPageId(int pageId)
	{
		ensureChunk();

		IntChunk tail = (IntChunk) this.tail.getValue();
		if(tail.add(pageId))
			return; 

		// Tail full: a new chunk is linked after it and becomes the tail.
		IntChunk newTail = (IntChunk) store.newRecord(IntChunk::new);
		newTail.clear();
		
		// set footer ptr on the old list
		newTail.setFooter(tail);
		tail.setHeader(newTail);
		newTail.add(pageId);
		
		setTail(newTail);
	}
	
	private void ensureChunk()
	{
		// Header 0 means no chunk yet; the first one is both head and tail.
		if(this.tail.index == 0)
		{
			IntChunk tail = (IntChunk) store.newRecord(IntChunk::new);
			tail.clear();
			
			setHead(tail);
			setTail(tail);
		}
	}

	public boolean isEmpty()
	{
		return head.index == 0;
	}

	public int horizontalOffset(BitLayout allocator)
	{
		float m = usedBytes;
		if(m == 0)
			m = 1;

		float hitRate = sizeBytes / m;
		// Example: usedBytes 100, sizeBytes 50 and device usedBytes 300 give (300 - 100) * 0.5 =
		// 100.
		return (int)Math.ceil((int)(allocator.usedBytes() - usedBytes) * hitRate); 
	}
	
	public int verticalOffset(BitLayout allocator)
	{
		float m = evictions;
		if(m == 0)
			m = 1;

		float hitRate = sizeBytes / m;
		return (int)Math.ceil((int)(allocator.evictions() - evictions) * hitRate);
	}
	
	public int averageOffset(BitLayout allocator)
	{
		// Integer average, rounded down.
		return (horizontalOffset(allocator) + verticalOffset(allocator)) / 2;
	}
}
