/*
 * ServerConnection is the outgoing link to one remote peer, identified by its Source entry. The
 * constructor sends the hello and starts two TreeSyncers, the Handler for items and the Replayer
 * for clips. The peer's hello reply binds a Conduit, whose session then takes song, link and reset
 * messages. onMessage dispatches each incoming message by its type. Requests for entry metadata
 * and analysis are matched to their RemoteEntryInfo through connectionIndex and pendingRequests.
 * Track file reads go through ChunkReaders held in pageIndex, which is synchronized because
 * transfers use it from other threads. close releases the conduit and readers and drops both
 * syncers.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.io.IOException;
import java.util.TreeMap;

import org.elrotra.cache.BlobRecord;
import org.elrotra.cache.CounterRecord;
import org.elrotra.cache.ItemRecord;
import org.elrotra.cache.ItemList;
import org.elrotra.cache.SlotRecord;
import org.elrotra.wire.Message;
import org.elrotra.engine.tasks.Connection;
import org.elrotra.index.CountedList;
import org.elrotra.index.Handler;
import org.elrotra.index.TreeSyncer;
import org.elrotra.events.ObjectHolder;
import org.elrotra.bpmdj.mixedit.editor.entries.RemoteEntryInfo;
import org.elrotra.bpmdj.mixedit.beatgraph.SingleIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.TripleIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.ByteBlockMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.ObjectMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.SixIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.Clip;
import org.elrotra.bpmdj.mixedit.beatgraph.ClipList;
import org.elrotra.bpmdj.mixedit.beatgraph.EmptyMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.AnalysisTokenData;
import org.elrotra.bpmdj.mixedit.beatgraph.SongInfo;
import org.elrotra.bpmdj.mixedit.beatgraph.IntValueMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.SegmentMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.NamedTimestamp;
import org.elrotra.bpmdj.mixedit.beatgraph.IdRecord;
import org.elrotra.bpmdj.mixedit.data.Payload;

/**
 * Connection from this application towards a remote server.
 */
public class ServerConnection extends Connection {
	/**
	 * The peer entry that opened this connection; it receives the status notes and is also used
	 * for the connection's name.
	 */
	public Source logger;
	Handler loader;
	Replayer sender;
	/**
	 * Holds the Conduit bound at the handshake; stays empty until the peer's hello arrives.
	 */
	public ObjectHolder conduitHolder = new ObjectHolder();

	private final org.elrotra.cache3.StrongHashTable pageIndex = new PageIndex(this),
		connectionIndex = new ConnectionIndex(this) ;

	private final TreeMap pendingRequests = new TreeMap();
	public ServerConnection(ConnectionManager parent, Source a) throws IOException {
		super(parent, a);
		logger = a;
		send(ConnectionManager.createHello());
		a.setOwner(this);
		a.addNote("Connected");
		loader = new Handler(this);
		sender = new Replayer(this);
		loader.begin();
		sender.begin();
	}
	
	@Override
	protected void close(Exception e) {
		// The conduit is released before the readers are closed, so its session ends first; loader
		// and sender are nulled afterwards, and onMessage checks open before using them.
		super.close(e);
		if (e != null) {
			logger.addNote("Disconnected: " + e.getLocalizedMessage());
		} else
			logger.addNote("Disconnected");;
		Conduit c = (Conduit) conduitHolder.getValue();
		if (c != null)
			c.release();
		disconnectReaders();
		loader.beginFrame();
		loader = null;
		sender.close();
		sender = null;
			
	}
	
	@Override
	protected void onMessage(Message p) {
		if (! open) return;
		if (p instanceof SixIntMessage) 
			deliverResponse((SixIntMessage) p);
		else if (p instanceof SegmentMessage) 
			deliverConnectionReply((SegmentMessage) p);
		else if (p instanceof TripleIntMessage) 
			handlePageUpdate((TripleIntMessage) p);
		else if (p instanceof ByteBlockMessage) 
			handlePageNotice((ByteBlockMessage) p);
		else if (p instanceof NamedTimestamp) 
			handleHandshake((NamedTimestamp) p);
		else if (p instanceof ItemList) 
			loader.applyItems((ItemList) p);
		else if (p instanceof ClipList)
			sender.replayBatch((ClipList) p);			
		else if (p instanceof ItemRecord) 
			Handler.applyRecord((ItemRecord) p);
		else if (p instanceof Clip) 
			Replayer.replay((Clip) p);
		else if (p instanceof SlotRecord) 
			routeSlot((SlotRecord) p);
		else if (p instanceof BlobRecord) 
			routeData((BlobRecord) p);
		else if (p instanceof CounterRecord)
			routeClose((CounterRecord) p);
		else if (p instanceof CountedList) 
			routeAck((CountedList) p);
		else if (p instanceof SongInfo) 
			((Conduit) conduitHolder.getValue()).session.applyBlock((SongInfo) p);
		else if (p instanceof AnalysisTokenData)
			((Conduit) conduitHolder.getValue()).session.applyLink((AnalysisTokenData) p);
		else if (p instanceof EmptyMessage)
			((Conduit) conduitHolder.getValue()).session.resetAll();
	}

	private void routeAck(CountedList p) {
		// The routing helpers pick a syncer by one field of the message (count, value, kind or
		// size): 1 for the clip replayer, 0 for the item handler.
		selectHandler(p.count).compareWith(p);
	}

	private void routeClose(CounterRecord p) {
		selectHandler(p.value).requestFlush();
	}

	private void routeData(BlobRecord p) {
		selectHandler(p.kind).receive(p);
	}

	private void routeSlot(SlotRecord p) {
		selectHandler(p.size).endFrame(p);
	}

	// kind 1 goes to the clip syncer, kind 0 to the item handler
	private TreeSyncer selectHandler(int kind) {
		TreeSyncer handler;
		if (kind == 1) 
			handler = sender;
		else if (kind == 0)
			handler = loader;
		else {
			handler = null;
		}
		return handler;
	}

	private void handleHandshake(NamedTimestamp p) {
		if (! ConnectionManager.isCompatible(p)) {
			this.logger.addNote("Wrong server version: " + p.name);
			this.logger.disconnect();
		}
		// The conduit is keyed by the peer's database timestamp and attached as a non-local
		// session.
		conduitHolder.setValue(Conduit.acquire(p.timestamp));
		((Conduit) conduitHolder.getValue()).attach(this, false);
	}

	
	private long combineKey(int a, int b) {
		// Packs two ints into one key, high word first. For example, group 2 and track 5 give
		// 0x0000000200000005.
		return ((long)a << 32) | b;
	}
	
	public void sendRequest(Payload request, RemoteEntryInfo requester) {
		// The group id and song end line form the request key; a response carrying the same pair
		// in its first two fields is handed back to this requester.
		int count = requester.entry.group.groupId;
		int track = requester.getSong().getEndLine();
		long key = combineKey(count, track);
		pendingRequests.put(key, requester);
		ObjectMessage msg = new ObjectMessage();
		msg.payload = request;
		msg.count = count;
		msg.index = track;
		send(msg);
	}
	
	private void deliverResponse(SixIntMessage msg) {
		long key = combineKey(msg.first, msg.second);
		RemoteEntryInfo target = (RemoteEntryInfo) pendingRequests.get(key);
		// Responses with no matching pending request are ignored.
		if (target == null) return;
		target.applyAnalysis(msg);
	}

	public void sendEntryInfo(RemoteEntryInfo creator) {
		IntValueMessage mess = new IntValueMessage();
		mess.value = creator.getSong().getEndLine();
		// The requester is indexed by its song's end line, the same number sent to the peer, so
		// the reply can be matched through its version field.
		connectionIndex.put(creator);
		send(mess);
	}
	
	private void deliverConnectionReply(SegmentMessage msg) {
		RemoteEntryInfo target = (RemoteEntryInfo) connectionIndex.get(msg.version);
		if (target == null) return;
		target.writeMetadata(msg);
	}

	public String getName() {
		return logger.name;
	}

	
	public ChunkReader acquirePage(int page) {
		// The first request for a page creates its reader and asks the peer for the page. Later
		// callers share that reader, and each call goes through acquire.
		synchronized (pageIndex) {
			ChunkReader reader = (ChunkReader) pageIndex.get(page);
			if (reader == null) {
				reader = new ChunkReader(this, page);
				SingleIntMessage mess = new SingleIntMessage();
				mess.value = page;
				send(mess);
				pageIndex.put(reader);
			}
			reader.acquire();
			return reader;
		}
	}

	private void handlePageUpdate(TripleIntMessage msg) {
		synchronized (pageIndex) {
			ChunkReader reader = (ChunkReader) pageIndex.get(msg.first);
			if (reader == null) return;
			// Updates for pages without a reader here are dropped. Otherwise the third and second
			// fields are handed to the reader.
			reader.setTarget(msg.third, msg.second);
			return;
		}
	}
	
	private void disconnectReaders() {
		synchronized (pageIndex) {
			// Every reader still indexed is closed when the connection goes down.
			for (ChunkReader r : (Iterable<ChunkReader>) pageIndex) {
				r.close();
			}
		}
	}
	
	private void handlePageNotice(ByteBlockMessage msg) {
		synchronized (pageIndex) {
			ChunkReader reader = (ChunkReader) pageIndex.get(msg.start);
			if (reader == null) return;
			reader.deliverBlock(msg);
			return;
		}
		
	}

	/**
	 * Removes the reader locally and tells the peer with an IdRecord carrying the page number.
	 */
	public void releasePage(int t) {
		synchronized (pageIndex) {
			pageIndex.remove(t);
		}
		IdRecord mess = new IdRecord();
		mess.trackIndex = t;
		send(mess);
	}	
}
