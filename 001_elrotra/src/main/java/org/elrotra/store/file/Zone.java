/*
 * Base for a named storage area that registers with its Journal on construction and unregisters on
 * close; subclasses supply the journal entry body after the name, commit and file sync.
 */
package org.elrotra.store.file;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class Zone extends PageSource {

	public String name;
	public Journal journal;

	protected Zone(Journal journal, String name){
		this.journal = journal;
		this.name = name;
		journal.registerZone(this);
	}
	
	public void close(){
		journal.unregisterZone(this);
		journal = null;
	}

	public void writeHeader(RandomAccessFile out) throws IOException{
		out.writeUTF(name);
	}

	public abstract void commit() throws IOException;

	public abstract void sync3() throws IOException;

	@Override
	public String toString(){
		return "Zone: "+name;
	}
	
}
