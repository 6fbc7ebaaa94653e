/*
 * Reads stored data from a PageSource in 4096-byte pages, tracking pageStart (the absolute start
 * of the cached page), offset within it and the cached page, which is dropped whenever the read
 * point moves to another page. Numbers are big-endian fixed ints and longs or zigzag varints. Each
 * has a fast path that reads the cached array directly when enough bytes remain, and a slow path
 * that calls loadPage before every byte so it can cross a page. Above these sits a tagged field
 * format read through seekTag, where position holds the current message's end and nested messages
 * save and restore it.
 */
package org.elrotra.wire;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.cache2.IntIndex;
import org.elrotra.engine.core.CacheException;
import org.elrotra.store.file.Page;
import org.elrotra.store.file.PageSource;

public class BufferReader  {

	private final PageSource source;
	/**
	 * Starts at -1 so the first seek never matches and always drops the page.
	 */
	private long pageStart = -1;
	int offset;
	Page page;

	public BufferReader(PageSource source) {
		this.source = source;
	}
	
	/**
	 * Rounds down to a page boundary and keeps the remainder as offset; e.g. 10000 gives pageStart
	 * 8192 and offset 1808. The cached page survives only if the page is unchanged.
	 */
	public void seek(long offset1) {
		long offset = offset1 / 4096;
		offset = offset * 4096;
		if(offset != pageStart) {
			pageStart = offset;
			page = null;
		}
		this.offset = (int)(offset1 - pageStart);
	}
	
	/**
	 * Absolute end of the message being read; readTag reports field 0 once the read point reaches
	 * it.
	 */
	public long position;
	
	/**
	 * Seeks to the position stored before the call, then stores offset1 as the new position.
	 */
	public void setPosition(long offset1) {
		this.seek(position);
		position = offset1;
	}
	
	public void reset(long offset1) {
		seek(offset1);
		// Clearing tagEnd makes the next seekTag read a fresh tag instead of reusing the last one.
		tagEnd = -1;
	}
	
	 void loadPage() {
		// An offset of exactly 4096 means the last read ended the page, so the next page is
		// selected before loading.
		if (this.offset == 4096) {
			pageStart += 4096;
			this.offset = 0;
			this.page = null;
		}
		
		if(page != null) {
			return;
		}

		// The source is asked only when no page is cached, so reads within one page reuse it.
		this.page = source.getPage(pageStart);
	}
	
	public void advance(int size) {
		offset += size;
		
		// E.g. pageStart 0, offset 4090 and size 10 reach 4100, which seek turns into pageStart
		// 4096 and offset 4; landing exactly on 4096 also moves on.
		if(offset >= 4096) {
			seek(pageStart + offset);
		}
	}
	
	public long absolutePos() {
		return offset + pageStart;
	}
	
	public byte readByte() {
		// Calling loadPage first lets a read just past the last byte of a page roll over to the
		// next one.
		loadPage();
		return page.data[offset++];
	}
	
	public byte[] readBytes(int len) {
		byte[] bytes = new byte[len];
		for(int i = 0; i< len; i++)
			bytes[i] = readByte();
		return bytes;
	}
	
	public byte[] readBlob() {
		// A varint byte count followed by that many bytes, read one at a time so the blob may span
		// pages.
		int len = readVarintAuto(); 
		return readBytes(len);
	}

	public void skipBlob() {
		int len = readVarintAuto(); 
		advance(len);
	}

	public int readInt() {
		// The fast path needs more than 4 bytes left in the page: offset 4091 leaves 5 and reads
		// directly, while offset 4092 leaves 4 and reads byte by byte. loadPage is still needed
		// because seek may have dropped the page.
		if(4096 - offset > 4) {
			loadPage();
			return readFixedInt();
		} else {
			return readIntSlow();
		}
	}
	
	/**
	 * The fast path needs more than 8 bytes left, so offsets up to 4087 read directly.
	 */
	public long readLong() {
		// Like readInt, this calls loadPage before the fast path.
		if(4096 - offset > 8) {
			loadPage();
			return readFixedLong();
		} else {
			return readLongSlow();
		}
	}
	
	public int readFixedInt() 	{
	    byte[] y = page.data;
	    // Big-endian, and each mask removes a byte's sign extension, so bytes 00 00 01 FF give
	    // 511. The page must be loaded and hold all four bytes.
	    return y[offset++] << 24 & 0xFF000000 | 
	    		(y[offset++] << 16 & 0x00FF0000) |
	    		(y[offset++] << 8 & 0x0000FF00) |
	    		(y[offset++] & 0x000000FF);
	}

	public long readFixedLong()	{
	    byte[] y = page.data;
	    // Each byte is widened to long before shifting, because an int shift count of 32 or more
	    // would wrap.
	    return	(long)y[offset++] << 56 & 0xFF00000000000000L | 
	    		(long)y[offset++] << 48 & 0x00FF000000000000L |
	    		(long)y[offset++] << 40 & 0x0000FF0000000000L |
	    		(long)y[offset++] << 32 & 0x000000FF00000000L |
	    		(long)y[offset++] << 24 & 0x00000000FF000000L |
	    		(long)y[offset++] << 16 & 0x0000000000FF0000L |
	    		(long)y[offset++] << 8 & 0x000000000000FF00L |
	    		(long)y[offset++] & 0x00000000000000FF;
	}

	public int readIntSlow() 	{
	    // Calling loadPage before each byte lets the four bytes span two pages.
	    loadPage();
	    int b1 = page.data[offset++] << 24 & 0xFF000000;
	    loadPage();
	    int b2 = (page.data[offset++] << 16 & 0x00FF0000);
	    loadPage();
	    int b3 = (page.data[offset++] << 8 & 0x0000FF00);
	    loadPage();
	    int b4 = (page.data[offset++] & 0x000000FF);
	    return b1 | b2 | b3 | b4;
	}

	public long readLongSlow()	{
		loadPage();
	    long b1 = (long)page.data[offset++] << 56 & 0xFF00000000000000L;
	    loadPage();
	    long b2 = (long)page.data[offset++] << 48 & 0x00FF000000000000L;
	    loadPage();
	    long b3 = (long)page.data[offset++] << 40 & 0x0000FF0000000000L;
	    loadPage();
	    long b4 = (long)page.data[offset++] << 32 & 0x000000FF00000000L;
	    loadPage();
	    long b5 = (long)page.data[offset++] << 24 & 0x00000000FF000000L;
	    loadPage();
	    long b6 = (long)page.data[offset++] << 16 & 0x0000000000FF0000L;
	    loadPage();
	    long b7 = (long)page.data[offset++] << 8 & 0x000000000000FF00L;
	    loadPage();
	    long b8 = (long)page.data[offset++] & 0x00000000000000FFL;
	    return b1 | b2 | b3 | b4 | b5 | b6 | b7 | b8	;
	}

	private float readFloat() {
		// IEEE 754 bits from a big-endian int; readDouble does the same from a long.
		return Float.intBitsToFloat(readInt());
	}

	private double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	// zigzag-encoded varint, may cross a page boundary
	public int readVarint() {
	    // Each byte gives its low 7 bits, lowest group first, and a set high bit (a negative
	    // signed byte) means another byte follows, up to five. E.g. bytes AC 02: AC is negative,
	    // so b1 = 2C; then 02 ends the value, giving 2C | 2 << 7 = 300 before zigzag decoding.
	    loadPage();
	    int cursor = page.data[offset++];
    	int b1, b2, b3, b4;
    	
    	if (cursor >= 0) {
    		b1 = cursor;
    	} else {
    	    b1 = cursor & 0x7F;
    	    loadPage();
    	    cursor = page.data[offset++];

    		if (cursor >= 0) {
    			b1 |= cursor << 7;
    		} else {
    			b2 = cursor & 0x7F;
        	    loadPage();
        	    cursor = page.data[offset++];

    			if (cursor >= 0) {
    				b1 |= (b2 | cursor << 7) << 7;
    			} else {
    				b3 = cursor & 0x7F;
            	    loadPage();
            	    cursor = page.data[offset++];

    				if (cursor >= 0) {
    					b1 |= (b2 | (b3 | cursor << 7) << 7) << 7;
    				} else {
        				b4 = cursor & 0x7F;
                	    loadPage();
    					b1 |= (b2 | (b3 | (b4 | page.data[offset++] << 7) << 7) << 7) << 7;
    				}
    			}
    		}
    	}
    	
    	// Zigzag decoding: the low bit is the sign, so 300 gives 150 and 3 gives -2.
    	if ((b1 & 1) != 0) return ~(b1 >>> 1);
    	return b1 >>> 1;
	}

    public int readVarintFast () {
	    // Same decoding as readVarint but straight from the cached array with no page checks. The
	    // page must therefore be loaded and hold every byte of the value, which readVarintAuto
	    // checks first.
	    byte[] y = page.data;
	    int cursor = y[offset++];
    	int b1, b2, b3, b4;
    	
    	if (cursor >= 0) {
    		b1 = cursor;
    	} else {
    	    b1 = cursor & 0x7F;
    	    cursor = y[offset++];

    		if (cursor >= 0) {
    			b1 |= cursor << 7;
    		} else {
    			b2 = cursor & 0x7F;
        	    cursor = y[offset++];

    			if (cursor >= 0) {
    				b1 |= (b2 | cursor << 7) << 7;
    			} else {
    				b3 = cursor & 0x7F;
            	    cursor = y[offset++];

    				if (cursor >= 0) {
    					b1 |= (b2 | (b3 | cursor << 7) << 7) << 7;
    				} else {
        				b4 = cursor & 0x7F;
    					b1 |= (b2 | (b3 | (b4 | y[offset++] << 7) << 7) << 7) << 7;
    				}
    			}
    		}
    	}
    	
    	if ((b1 & 1) != 0) return ~(b1 >>> 1);
    	return b1 >>> 1;
    }
    
    public long readVarlongFast () {
	    // The 64-bit form reads up to ten bytes, each widened to long so the negative test and
	    // shifts past 31 bits work; the tenth byte is masked to 7 bits.
	    byte[] y = page.data;
	    long cursor = (long) y[offset++];
    	long b1, b2, b3, b4, b5, b6, b7, b8, b9;
    	
    	if (cursor >= 0) {
    		b1 = cursor;
    	} else {
    	    b1 = cursor & 0x7F;
    	    cursor = (long) y[offset++];

    		if (cursor >= 0) {
    			b1 |= cursor << 7;
    		} else {
    			b2 = cursor & 0x7F;
        	    cursor = (long) y[offset++];

    			if (cursor >= 0) {
    				b1 |= (b2 | cursor << 7) << 7;
    			} else {
    				b3 = cursor & 0x7F;
            	    cursor = (long) y[offset++];

    				if (cursor >= 0) {
    					b1 |= (b2 | (b3 | cursor << 7) << 7) << 7;
    				} else {
        				b4 = cursor & 0x7F;
            	        cursor = (long) y[offset++];
    					if (cursor >= 0) {
    						b1 |= (b2 | (b3 | (b4 | cursor << 7) << 7) << 7) << 7;
    					} else {
    						b5 = cursor & 0x7F;
                            cursor = (long) y[offset++];
    						if (cursor >= 0) {
    							b1 |= (b2 | (b3 | (b4 | (b5 | cursor << 7) << 7) << 7) << 7) << 7;
    						} else {
    							b6 = cursor & 0x7F;
                                cursor = (long) y[offset++];
    							if (cursor >= 0) {
                                    b1 |= (b2 | (b3 | (b4 | (b5 | (b6 | cursor << 7) << 7) << 7) << 7) << 7) << 7;
    							} else {
    								b7 = cursor & 0x7F;
    	                            cursor = (long) y[offset++];
    								if (cursor >= 0) {
    	                                b1 |= (b2 | (b3 | (b4 | (b5 | (b6 | (b7 | cursor << 7) << 7) << 7) << 7) << 7) << 7) << 7;
    								} else {
    									b8 = cursor & 0x7F;
    		                            cursor = (long) y[offset++];
    									if (cursor >= 0) {
    		                                b1 |= (b2 | (b3 | (b4 | (b5 | (b6 | (b7 | (b8 | cursor << 7) << 7) << 7) << 7) << 7) << 7) << 7) << 7;
    									} else {
    										b9 = cursor & 0x7F;
    		                                 b1 |= (b2 | (b3 | (b4 | (b5 | (b6 | (b7 | (b8 | (b9 | ((y[offset++] & 0x7Fl) << 7)) << 7) << 7) << 7) << 7) << 7) << 7) << 7) << 7 ;
    									}
    								}
    							}

    						}
    					}
    				}
    			}
    		}
    	}
    	
    	if ((b1 & 1) != 0) return ~(b1 >>> 1);
    	return b1 >>> 1;
    }
    
    public long readVarlong() {
	    // Same as readVarlongFast, but it calls loadPage before each byte so the value may cross a
	    // page.
	    loadPage();
	    long cursor = (long) page.data[offset++];
    	long b1, b2, b3, b4, b5, b6, b7, b8, b9;
    	
    	if (cursor >= 0) {
    		b1 = cursor;
    	} else {
    	    b1 = cursor & 0x7F;
    	    loadPage();
    	    cursor = (long) page.data[offset++];

    		if (cursor >= 0) {
    			b1 |= cursor << 7;
    		} else {
    			b2 = cursor & 0x7F;
        	    loadPage();
        	    cursor = (long) page.data[offset++];

    			if (cursor >= 0) {
    				b1 |= (b2 | cursor << 7) << 7;
    			} else {
    				b3 = cursor & 0x7F;
            	    loadPage();
            	    cursor = (long) page.data[offset++];

    				if (cursor >= 0) {
    					b1 |= (b2 | (b3 | cursor << 7) << 7) << 7;
    				} else {
        				b4 = cursor & 0x7F;
                	    loadPage();
                	    cursor = (long) page.data[offset++];
    					if (cursor >= 0) {
    						b1 |= (b2 | (b3 | (b4 | cursor << 7) << 7) << 7) << 7;
    					} else {
    						b5 = cursor & 0x7F;
                            loadPage();
                            cursor = (long) page.data[offset++];
    						if (cursor >= 0) {
    							b1 |= (b2 | (b3 | (b4 | (b5 | cursor << 7) << 7) << 7) << 7) << 7;
    						} else {
    							b6 = cursor & 0x7F;
                                loadPage();
                                cursor = (long) page.data[offset++];
    							if (cursor >= 0) {
                                    b1 |= (b2 | (b3 | (b4 | (b5 | (b6 | cursor << 7) << 7) << 7) << 7) << 7) << 7;
    							} else {
    								b7 = cursor & 0x7F;
    	                            loadPage();
    	                            cursor = (long) page.data[offset++];
    								if (cursor >= 0) {
    	                                b1 |= (b2 | (b3 | (b4 | (b5 | (b6 | (b7 | cursor << 7) << 7) << 7) << 7) << 7) << 7) << 7;
    								} else {
    									b8 = cursor & 0x7F;
    		                            loadPage();
    		                            cursor = (long) page.data[offset++];
    									if (cursor >= 0) {
    		                                b1 |= (b2 | (b3 | (b4 | (b5 | (b6 | (b7 | (b8 | cursor << 7) << 7) << 7) << 7) << 7) << 7) << 7) << 7;
    									} else {
    										b9 = cursor & 0x7F;
    		                                loadPage();
    		                                b1 |= (b2 | (b3 | (b4 | (b5 | (b6 | (b7 | (b8 | (b9 | ((page.data[offset++] & 0x7Fl) << 7)) << 7) << 7) << 7) << 7) << 7) << 7) << 7) << 7 ;
    									}
    								}
    							}

    						}
    					}
    				}
    			}
    		}
    	}
    	
    	if ((b1 & 1) != 0) return ~(b1 >>> 1);
    	return b1 >>> 1;
    }
	
    public int readVarintAuto () {
    	// More than 5 bytes left, the longest int varint, allows the fast path: offset 4090 leaves
    	// 6 and reads directly, while 4091 leaves 5 and reads byte by byte.
    	if(4096 - offset > 5) {
    		loadPage();
    		return readVarintFast();
    	} else {
    		return readVarint();
    	}
    }

    public long readVarlongAuto() {
    	// More than 10 bytes left, the longest long varint, allows the fast path.
    	if(4096 - offset > 10) {
    		loadPage();
    		return readVarlongFast();
    	} else {
    		return readVarlong();
    	}
    }

	public long readDelta() {
		// The varint is a length counted from its own end: a one-byte varint decoding to 20 at
		// absolute 100 sets position to 121. The previous position is returned so the caller can
		// restore it.
		long myPosition = position;
		position = readVarintAuto() + absolutePos();
		return myPosition;
	}

	/**
	 * Field number of the last tag read; 0 at the end of the message.
	 */
	int fieldCount;
	/**
	 * Wire type of the last tag: 0 varint, 1 four bytes, 2 eight bytes, 3 length-prefixed, -1 at
	 * the end.
	 */
	int wireType;
	/**
	 * Absolute position just after the last tag. While the read point is still there, that tag's
	 * value is unread, and seekTag reuses the tag instead of reading a new one.
	 */
	long tagEnd;
	
	/**
	 * Fields must be requested in ascending order because this only moves forward. E.g. with
	 * fields 1 and 3 stored, asking for 2 reads and skips field 1, then reads tag 3 and returns
	 * false; a later request for 3 reuses that tag. A matching number with another wire type
	 * throws PREFIX_W6.
	 */
	public boolean seekTag(int field, int type) {
		for(;;) {
			// if offset != end
			if(tagEnd != absolutePos() )
				readTag();

			if(fieldCount > field ) {
				return false;
			}
			
			if(fieldCount == field) {
				if(wireType == type)
					return true;
				
				throw new CacheException(CacheException.PREFIX_W6);
			}
			
			if(fieldCount == 0) {
				return false;
			}
			
			skipField();
		}
	}

	public boolean hasBytes(int field) {
		// On success the reader sits at the value's length varint.
		return seekTag(field,3);
	}
	
	public int  readIntValue(int field) {
		// An absent field reads as 0, as it does in the long, float and double readers.
		if(seekTag(field,0))
			return readVarintAuto();
		return 0;
	}

	public long  readLongValue(int field) {
		if(seekTag(field,0))
			return readVarlongAuto();
		return 0;
	}

	public int readIntField(int field) {
		return readIntValue(field);
	}

	public long readLongField(int field) {
		return readLongValue(field);
	}

	/**
	 * The element count of a tagged message list, read before its elements.
	 */
	public int readFixedField(int field) {
		return readFixedIntField(field);
	}

	private void skipField() {
		// Skips the value of the tag just read according to its wire type; an unknown type throws
		// PREFIX_W7.
		if(wireType == 0) {
			readVarlongAuto();
		} else if(wireType == 3) {
			advance(readVarintAuto());
		} else if (wireType == 1) {
			advance(4);
		} else if (wireType == 2) {
			advance(8);
		} else {
			throw new CacheException(CacheException.PREFIX_W7, wireType);
		}
	}

	private void readTag() {
		int value;
		// At the end of the message no tag is read and tagEnd keeps its value.
		if(absolutePos() == position) {
			fieldCount = 0;
			wireType = -1;
			return;
		}
		// The tag is field << 2 | wire type, so a decoded value of 13 is field 3, type 1.
		value = readVarintAuto();
		wireType = value & 0x3;
		fieldCount = value >> 2;
		tagEnd = absolutePos();
	}
	
	public void readMessage(Message message) {
		// readDelta sets position to the nested message's end and returns the outer end. After the
		// message reads its fields, the seek skips whatever it left unread, and the outer end is
		// restored.
		long savedPos = readDelta();
		message.readFrom(this);
		this.seek(this.position);
		this.position = savedPos;
	}

	public int readFixedIntField(int field) {
		// The first varint, the field's byte length, is discarded and the second is returned.
		if(this.seekTag(field, 3)) {
			this.readVarintAuto();
			return this.readVarintAuto();
		} else {
			return 0;
		}
	}
	
	public float readFloatField(int field) {
		if(! seekTag(field,1))
			return 0;
		return readFloat();
	}
	
	public double readDoubleField(int field) {
		if( ! seekTag(field,2))
			return 0;
		return readDouble();
	}
	
	public float[] readFloats(int field) {
		if( ! seekTag(field,3))
			return null;
		// The length counts bytes, so a 12-byte field holds 3 floats; readInts divides by 4 and
		// readLongs by 8 the same way.
		float[] array = new float[readVarintAuto() / 4];
		for(int i = 0; i < array.length; i++)
			array[i] = readFloat();
		return array;
	}

	public int[] readInts(int field) {
		if( ! seekTag(field,3))
			return null;
		int[] array = new int[readVarintAuto() / 4];

		for(int i = 0; i < array.length; i++)
			array[i] = readInt();
		return array;
	}

	public long[] readLongs(int field) {
		if( ! seekTag(field,3))
			return null;
		long[] array = new long[readVarintAuto() / 8];

		for(int i = 0; i < array.length; i++)
			array[i] = readLong();
		return array;
	}

	public byte[] readBytesField(int field) {
		if( ! seekTag(field,3))
			return null;
		return readBlob();
	}

	public void readIntsInto(int variableName, IntIndex h) {
		// An absent field leaves h.ids null.
		h.ids = this.readInts(variableName);
	}

	public String readString(int field) {
		// An absent field gives null rather than an empty string.
		if( ! seekTag(field,3))
			return null;
		byte[] bytes = readBlob();
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void readValue(int field, ByteString label) {
		if( ! seekTag(field,3)) {
			// An absent field leaves the label empty, so its isEmpty returns true.
			label.setBytes((byte[])null);
			return;
		}
		label.setBytes(readBlob());
	}

	public void readValues(int field, ByteStringList tags) {
		// Clearing first means an absent field yields an empty list.
		tags.clear();
		if( ! seekTag(field,3))
			return;
		// The outer length counts bytes, and count adds each entry's size prefix and data until it
		// reaches that length.
		int len = readVarintAuto();
		int count = 0;
		while(count < len) {
			int itemSize = readVarintAuto();
			
			// a size of -1 marks an empty entry
			if(itemSize == -1) {
				count += WireSizes.varIntSize(-1);
				tags.addEmpty();
				continue;
			}
			
			count = count + itemSize + WireSizes.varIntSize(itemSize);
			tags.addBytes(readBytes(itemSize));
		}
	}

	public void readEach(ArrayList array) {
		Iterator i = array.iterator();
		// Each message has its own length prefix and is read into the given instances in list
		// order.
		while(i.hasNext()) {
			readMessageAt((Message) i.next());
		}
	}
	
	private void readMessageAt(Message message) {
		// Same save, read, seek and restore steps as readMessage.
		long savedPos = readDelta();
		message.readFrom(this);
		this.seek(this.position);
		this.position = savedPos;
	}
}
