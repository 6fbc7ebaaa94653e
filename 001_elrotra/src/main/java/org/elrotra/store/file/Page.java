package org.elrotra.store.file;

public class Page implements Comparable{

	public final long offset;
	/**
	 * all the data in this page
	 */
	public final byte[] data = new byte[4096];

	public Page(long offset) {
		super();
		this.offset = offset;
	}

	/**
	 * Marks a range of bytes of this page as changed. Does nothing here.
	 * @param begin the first byte of the page that is changed
	 * @param end the first byte after the changed range
	 */
	public void markDirty(int begin, int end){
		
	}
	
	/**
	 * Less than means this page resides before the given page.
	 * @param other the page to compare with
	 * @return -1, 0 or 1 depending on the order of the offsets
	 */
	public int compareOffset(Page other) {
		if(offset<other.offset)
			return -1;
		if(offset>other.offset)
			return 1;
		return 0;
	}
	
	/**
	 * Check if this page contains changes that are not persisted
	 * @return true when dirty
	 */
	public boolean isDirty(){
		return false;
	}

	@Override
	public int compareTo(Object other) {
		return compareOffset((Page)other);
	}
	

}
