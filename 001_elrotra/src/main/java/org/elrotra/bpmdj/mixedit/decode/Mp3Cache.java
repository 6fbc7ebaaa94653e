package org.elrotra.bpmdj.mixedit.decode;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.editor.entries.RemoteEntryInfo;
import org.elrotra.bpmdj.mixedit.b.tags.TrackTags;

/**
 * Maps audio entries to open decode streams.
 * Instead of storing decoded music, this cache pools decoders and 'parks'
 * up to 4 of those that are not in use, dropping the least recently parked ones.
 *
 */
public class Mp3Cache {
	File cacheDir;
	
	public Mp3Cache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	int slotCounter=0;
	/**
	 * Parked decoders are indexed by their key and by slot number; slot numbers only increase, so
	 * the first slot is the oldest parked.
	 */
	private final TreeMap bySourceKey = new TreeMap();
	private final TreeMap bySlot = new TreeMap();
	
	/**
	 * Obtain a decoder instance for the given instance to be played.
	 * When available, gets a parked decoder from the cache
	 */
	public synchronized Mp3Stream obtain(EntryInfo t, int skipSamples, boolean resample) {
		if (t == null)
			return null;
		
		CacheKey key = new CacheKey(t, skipSamples, resample);
		Mp3Stream stream = (Mp3Stream) bySourceKey.get(key);
		
		if (stream != null){
			bySourceKey.remove(key);
			bySlot.remove(stream.slot);
			return stream;
		}else{
			Mp3Stream decoder;
			if (t instanceof RemoteEntryInfo)
				decoder = openSeekable(key);
			else
				decoder= openLocal(key);
			
			if (decoder != null) {
				decoder.cacheKey = key;
			}
			return decoder;
		}
	}
	
	private synchronized Mp3Stream openLocal(CacheKey key){
		String mp3file = key.source.describe();
		if (mp3file == null)
			return null;
		
		// make sure the associated index file exists
		ensureTocFile(key.source);
		String s = key.source.note;
		
		return reopenFromToc(key.source, key.index, key.highPriority);
	}
	
	private synchronized Mp3Stream openSeekable(CacheKey key){
		// make sure the associated index file exists
		ensureTocFile(key.source);
		
		return openIndexed((RemoteEntryInfo)key.source, key.index, key.highPriority);
	}


	/**
	 * Returns decoder to the cache to be re-used later
	 */
	public synchronized void cacheDecoder(Mp3Stream stream){
		if (stream == null)
			return;
		if (bySourceKey.containsKey(stream.cacheKey)){
			stream.close();
		} else {
			stream.slot = ++slotCounter;
			bySlot.put(stream.slot, stream);
			bySourceKey.put(stream.cacheKey, stream);
		}
		// Keep at most 4 parked decoders
		while (bySlot.size() > 4) {
			Integer oldestKey = (Integer)bySlot.firstKey();
			Mp3Stream oldestStream = (Mp3Stream)bySlot.get(oldestKey);
			bySlot.remove(oldestKey);
			bySourceKey.remove(oldestStream.cacheKey);
			oldestStream.close();
		}
	}
	
	/**
	 * Closes all parked decoders.
	 */
	public synchronized void clear(){
		for (Object stream : bySlot.values()) {
			((Mp3Stream) stream).close();
		}
		bySlot.clear();
		bySourceKey.clear();
	}

	/**
	 * Returns the decoder, but do not keep it. Call this
	 * if the decoder is likely to cause problems in the future
	 */
	public void releaseFailed(DecodeException e){
		evictDecoder(e.decoder);
	}
	
	/**
	 * Closes the decoder and removes it from both maps; it need not be parked.
	 */
	public synchronized void evictDecoder(Mp3Stream decoder){
		if (decoder == null)
			return;
		decoder.close();
		bySlot.remove(decoder.slot);
		bySourceKey.remove(decoder.cacheKey);
	}
	
	/**
	 * Reads artist and title tags from the mp3 file
	 */
	public static void readTags(String path, TrackTags tags) {
		boolean gotTag = false;
        MP3File mp3 = null;
        File mp3file = new File(path);
		try {
			// The empty-tag and failure paths leave the fields as null, not as empty strings.
			mp3 = new MP3File(mp3file, 6);
	        Tag t = mp3.getTag();
	        if (t != null) {
	        	tags.artist = t.getFirst(FieldKey.ARTIST); 
                tags.title = t.getFirst(FieldKey.TITLE);
                gotTag = true;
	        }
		} catch (IOException e1) {
		} catch (TagException e) {
		} catch (InvalidAudioFrameException e) {
		} catch (ReadOnlyFileException e) {
		} catch (CannotReadException e) {
		}
        
        if (gotTag){
        	if (tags.title != null && tags.title.isEmpty())
        		tags.title = null;
        	if (tags.artist != null && tags.artist.isEmpty())
        		tags.artist = null;
        }else{
        	tags.title = null;
        	tags.artist = null;
        }	
	}
	
	/**
	 * Actually creates the decoder using a cached (TocFile), if possible.
	 */
	public Mp3Stream createDecoder(String path, int skipSamples, boolean resample, String tocFile) throws IOException {
		Mp3Stream decoder;
		if (tocFile == null)
			decoder = new Mp3Stream(path, skipSamples, resample);
		else {
			File cacheFile = new File(tocFile);
			SeekTable table = null;
			try{
				table = new SeekTable(cacheFile);
			}catch(IOException ioe){}
			
			if (table != null)
				return new Mp3Stream(path, skipSamples, resample, table);
			
			decoder = new Mp3Stream(path, skipSamples, resample);
		
			decoder.frameIndex.save(cacheFile);
		}
		return decoder;
	}
	
	/**
	 * Open an indexed file
	 */
	public Mp3Stream openIndexed(RemoteEntryInfo string, int skipSamples,
			boolean resample) {
		// Without a toc file this returns null and schedules an analysis; the caller has to try
		// again later.
		if (string.note == null)
			return null;
		
		File tocFile = new File(string.note);
		if (!tocFile.exists()){
			string.scheduleAnalysis();
			return null; // no index available yet
		}
		
		SeekTable toc;
		try {
			toc = new SeekTable(tocFile);
		} catch (IOException e1) {
			return null;
		}
		Mp3Stream decoder;
		
		try{
			decoder = new Mp3Stream(string, skipSamples, resample, toc);
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}
		return decoder;
	}
	
	private static int nextTocId = 1;
	
	/**
	 * Loads a file from disk, if possible start from a table of contents
	 * @param source - The file to open
	 * @param skipSamples - Flag
	 * @param resample - use resampling
	 * @return the freshly opened file or null
	 */
	public Mp3Stream reopenFromToc(EntryInfo source, int skipSamples, boolean resample) {
		File tocFile = (source.note == null ? null : new File(source.note));
		if (tocFile != null){
			try {
				SeekTable toc = new SeekTable(tocFile);
				return new Mp3Stream(source, skipSamples, resample, toc);
			} catch (IOException e1) {}
		}
		
		try {
			Mp3Stream decoder = new Mp3Stream(source, skipSamples, resample, null);
			if (tocFile != null)
				decoder.frameIndex.save(tocFile); // build a cache
			return decoder;
		} catch (IOException e1) {}
		return null;
	}

	/**
	 * Gives the entry a new toc path under cacheDir and deletes any stale file left there; the
	 * counter is raised twice, so ids go up by two.
	 */
	private void ensureTocFile(EntryInfo efi) {
		if (efi.note != null)
			return;
		int name = nextTocId++;
		String tocFile = cacheDir.toString() + File.separator + name + ".toc";
		efi.note = tocFile;
		
		File f = new File(tocFile);
		f.delete();
		nextTocId++;
	}
}
