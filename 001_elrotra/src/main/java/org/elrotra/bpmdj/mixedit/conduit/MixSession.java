package org.elrotra.bpmdj.mixedit.conduit;

import java.util.ArrayList;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;
import org.elrotra.bpmdj.mixedit.beatgraph.AnalysisTokenData;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.EmptyMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.beatgraph.SongInfo;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.playback.CueFactory;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.PageSet;
import org.elrotra.lock.LockHelper;
import org.elrotra.engine.tasks.BaseTask;

/**
 *
 * A conduit session exchanges mix blocks and links with the host
 */
public class MixSession {

    /**
     * Is this a batch session?
     */
    final boolean batch;
    /**
     * A reference to the host
     */
    final Conduit host;
    /**
     * A context which can be used to fetch tracks
     */
    final EditorContext table = new EditorContext();
    //Some parts related to pausing and resuming the iterators
    int depth = 0;
    /**
     * The rangeB position taken by the outermost pushPosition; nested pushes share it.
     */
    int savedPos;
    //Entity fetching from the database
    PageSet rangeA;
    private final BaseTask listenerA = new ReadListener(this);
    //Mix block scanning over the full mix blocks
    PageSet rangeB;
    private final BaseTask listenerB = new BlockScanListener(this);
    /**
     * List of all mix blocks that were already sent, but not yet acknowledged
     */
    final TreeSet pendingKeys = new TreeSet();
    /**
     * Ids, either acknowledged or terminal, whose pages can be removed once nothing is pending.
     */
    ArrayList doneIds = new ArrayList(100);
    /**
     * Whether the scanner is currently running
     */
    boolean scanning = false;
    /**
     * The busy state that was last reported to the socket connection
     */
    boolean notified;
    //Link scanning
    PageSet rangeC;
    private final BaseTask listenerC = new LinkScanListener(this);

    /**
     * List of mix links that were already sent, but not yet acknowledged
     */
    final TreeSet pendingLinks = new TreeSet();
    ArrayList doneLinks = new ArrayList(100);
    //Position of the link range while a batch of links is pending
    private int savedLinkPos;
    //State variables
    boolean closed;

    MixSession(Conduit host, boolean batch) {
        this.batch = batch;
        this.host = host;
        String nm = this.host.toString();
        String nm2 = nm + "_b";

        // Batch sessions observe three ranges: tracks become mix data, mix data becomes blocks,
        // and beat links are sent separately.
        if (batch) {

            //track to mix data conversion
            LockHelper.releaseSharedLock();
            Mp3Token.manager.getOrCreatePage(nm);
            rangeA = Mp3Token.manager.getOrCreatePage(nm2);
            rangeA.addWeakObserver(listenerA);

            //mix data to mix block conversion
            FlaggedItem.registry.getOrCreatePage(nm);
            rangeB = FlaggedItem.registry.getOrCreatePage(nm2);
            rangeB.addWeakObserver(listenerB);

            //beat linking
            AnalysisResult.manager.getOrCreatePage(nm);
            rangeC = AnalysisResult.manager.getOrCreatePage(nm2);
            rangeC.addWeakObserver(listenerC);

            LockHelper.startTiming();
        } else {
            LockHelper.releaseSharedLock();
            host.acquire(host.getServerConnection().logger.mode);
            // A non-batch host with nothing to send tells the server connection at once that it is
            // empty.
            if (host.size() == 0) {
                host.getServerConnection().send(new EmptyMessage());
            }
            LockHelper.startTiming();
        }
    }

    //Interfacing used by other objects

    /**
     * Resets all sending
     */
    public void resetAll() {
        if (closed) {
            return;
        }
        if (batch) {
            LockHelper.releaseSharedLock();
            //pause the listening
            restorePositions();

            //clear the done and not done stuff
            pendingKeys.clear();
            doneIds.clear();
            pendingLinks.clear();
            doneLinks.clear();

            //flush the tracks
            int poss = rangeA.acquire();
            rangeA.flush();
            rangeA.release(poss);

            //flush the blocks
            int posb = rangeB.acquire();
            rangeB.flush();
            rangeB.release(posb);

            //flush the links
            int posc = rangeC.acquire();
            rangeC.flush();
            rangeC.release(posc);
            LockHelper.startTiming();
            host.getSocketConnection().send(new EmptyMessage());

        } else {
            LockHelper.releaseSharedLock();
            host.acquire(1);
            LockHelper.startTiming();
        }
    }

    //          Block scanning mechanics

    void pushPosition() {
        // Calls nest; only the outermost call acquires a rangeB position and only the matching
        // last pop releases it.
        if (depth == 0) {
            savedPos = rangeB.acquire();
            depth = 1;
        } else {
            depth++;
        }
    }

    void popPosition() {
        depth--;
        if (depth == 0) {
            rangeB.release(savedPos);
            savedPos = 0;
        }
    }

    /**
     * Send a batch of mix blocks to the client
     */
    public void scanBlocks() {
        //check to see whether we're not busy yet
        if (scanning) {
            return;
        }
        if (host.connection == null) {
            return;
        }
        LockHelper.releaseSharedLock();
        //save the current position
        pushPosition();

        scanning = true;
        //fill up the pending list
        ArrayList items = new ArrayList(100);
        // At most 100 items per batch. Terminal items need no acknowledgement and go straight to
        // doneIds.
        rangeB.fillUpTo(100, items);
        for (FlaggedItem it : (ArrayList<FlaggedItem>)items) {
            int index = it.index;
            if (it.isTerminal()) {
                //termination node, so add it to the index
                doneIds.add(index);
            } else {
                //send the message
                pendingKeys.add(index);
                SongInfo nfo;
                if (FlaggedItem.registry.isStale(it)) {
                    nfo = toDeletedRecord(it);
                } else {
                    nfo = toBlockRecord(it);
                }
                host.connection.send(nfo);
            }
        }
        LockHelper.startTiming();

        // When every item in the batch was terminal, nothing is pending, so this commits the batch
        // straight away.
        commitPending();
    }
       
    /**
     * Creates a message record from a mix block
     * 
     * @param it A flagged item
     * @return the record to send
     */
    SongInfo toBlockRecord(FlaggedItem it) {
        Track v = it.getElement();
        Track w = table.nodeResolver.findMp3Of(v);
        Mp3Token mp = table.analysisRunner.analyze(w);
        SongInfo inf = new SongInfo();
        if (mp != null) {
            inf.title = mp.getLabel();
            inf.genre = mp.getPath();
        }
        inf.artist = w.getDirectory();
        inf.album = w.getTags().toString();
        inf.trackNumber = w.index;
        // Record fields are reused to carry other data: lengthSeconds holds the track id, keyIndex
        // a flag, and bitrate the block id, which the peer echoes back as its acknowledgement.
        inf.lengthSeconds = v.index;
        inf.durationMs = it.getPages();
        // flushUpdates is called for its result here, and is called every time a record is built.
        inf.keyIndex = it.flushUpdates() ? 1 : 0;
        inf.analysis = cornersOf(it.getTrack());
        inf.bitrate = it.index;
        return inf;
    }

    /**
     * Creates a deletion record from a mix block
     * @param it A flagged item
     * @return the record to send
     */
    SongInfo toDeletedRecord(FlaggedItem it) {
        SongInfo nfo = new SongInfo();
        nfo.lengthSeconds = it.getBeat();
        // A non-zero year marks a deletion on the receiving side, so a block id of 0 would be
        // taken as an insert.
        nfo.year = it.index;
        return nfo;
    }

    /**
     * Acknowledges the reception of a single mix block. When all receptions
     * have been acknowledged, then the pages of the full batch can be
     * discarded.
     * 
     * @param index the acknowledged block
     */
    void acknowledgeBlock(int index) {
        if (!scanning) {
            return;
        }
        // Late or duplicate acknowledgements, and those arriving after a reset, are ignored.
        if (!pendingKeys.contains(index)) {
            return;
        }
        pendingKeys.remove(index);
        doneIds.add(index);
        commitPending();
    }

    /**
     * Acknowledges that a link has been processed
     * @param index the acknowledged link
     */
    void acknowledgeLink(int index) {
        if (!pendingLinks.contains(index)) {
            return;
        }
        pendingLinks.remove(index);
        doneLinks.add(index);
        flushLinks();
    }

    /**
     * if there are no more pending messages, then remove the processed blocks
     */
    void commitPending() {
        if (!pendingKeys.isEmpty()) {
            return;
        }
        // Processed items are removed only after the whole batch has been acknowledged, so an
        // unacknowledged block stays in the range to be sent again.
        LockHelper.releaseSharedLock();
        //remove all processed nodes from the list
        rangeB.removeIndices(doneIds);

        //restore the last used position
        popPosition();
        scanning = false;
        doneIds.clear();
        pendingKeys.clear();

        notifyChanged();
        LockHelper.startTiming();
    }

    /**
     * Tells the socket connection whether work is still pending
     */
    public void notifyChanged() {
        if (closed) {
            return;
        }

        // Busy when any range still holds items or any send is still unacknowledged; the socket is
        // told only when this state changes.
        boolean b = (rangeA.getCount() + rangeB.getCount() + rangeC.getCount() + (pendingKeys.size() + pendingLinks.size())) > 0;
        if (notified != b) {
            ClientConnection channel = host.getSocketConnection();
            if (channel != null) {
                channel.updateOpenCount(b);
            }
            notified = b;
        }
    }

    /**
     * Terminates the session
     */
    public void close() {
        // Only batch sessions hold range positions and observers, so a non-batch session is never
        // marked closed.
        if (batch) {
            //restore all positions
            restorePositions();
            closed = true;
            //stop listening
            rangeA.removeObserver(listenerA);
            rangeB.removeObserver(listenerB);
            rangeC.removeObserver(listenerC);
        }
    }

    private void restorePositions() {
        LockHelper.releaseSharedLock();
        while (depth > 0) {
            popPosition();
        }
        scanning = false;
        // A savedLinkPos of 0 counts as nothing held.
        if (savedLinkPos != 0) {
            rangeC.release(savedLinkPos);
            savedLinkPos = 0;
        }
        LockHelper.startTiming();
    }

    public void acceptBlockSync(SongInfo si) {
        if (closed) {
            return;
        }
        int v = si.bitrate;
        // Id 0 means no acknowledgement, since such a record carries no block id.
        if (v != 0) {
            acknowledgeBlock(v);
        }
    }

    public void acceptLinkSync(AnalysisTokenData data) {
        if (closed) {
            return;
        }
        int v = data.sampleRate;
        if (v != 0) {
            acknowledgeLink(v);
        }
    }

    //          Link scanning mechanics

    /**
     * Scans for a batch of mix links to send and sends them
     */
    public void scanLinks() {
        // Only one link batch is in flight at a time.
        if (!pendingLinks.isEmpty()) {
            return;
        }
        if (host.connection == null) {
            return;
        }
        LockHelper.releaseSharedLock();
        //save the current position
        savedLinkPos = rangeC.acquire();

        //fill up the pending list
        ArrayList items = new ArrayList(100);
        rangeC.fillUpTo(100, items);
        for (AnalysisResult it : (ArrayList<AnalysisResult>)items) {
            int index = it.index;
            // Inactive results need no acknowledgement and are removed with the next flush.
            if (it.isValid()) {
                //send the message
                pendingLinks.add(index);
                AnalysisTokenData nfo = toLinkRecord(it);
                host.connection.send(nfo);
            } else {
                //termination node, so add it to the index
                doneLinks.add(index);
            }
        }
        LockHelper.startTiming();

        flushLinks();
    }

    /** The corners by which the peer finds the same beat graph track (see CueLocator). */
    static org.elrotra.bpmdj.mixedit.analysis3.GraphId cornersOf(BeatgraphTrack bt) {
        return new org.elrotra.bpmdj.mixedit.analysis3.GraphId(bt.getBeat(), bt.getOffset(), bt.getLength(), bt.getRank());
    }

    private AnalysisTokenData toLinkRecord(AnalysisResult it) {
        AnalysisTokenData inf = new AnalysisTokenData();
        BeatgraphTrack bt = it.getKindNode();
        inf.payload = cornersOf(bt);
        inf.kind = it.getKind();
        inf.setFlags(it.getBytes());
        inf.setEnergies(it.getFloats());
        inf.setBeatOffsets(it.getInts());
        // sampleRate carries the link id that the peer echoes back as its acknowledgement.
        inf.sampleRate = it.index;
        return inf;
    }

    void flushLinks() {
        if (!pendingLinks.isEmpty()) {
            return;
        }
        LockHelper.releaseSharedLock();
        //remove all processed nodes from the list
        rangeC.removeIndices(doneLinks);

        //restore the last used position
        rangeC.release(savedLinkPos);
        savedLinkPos = 0;
        doneLinks.clear();

        notifyChanged();
        LockHelper.startTiming();
    }

    //          Applying stuff to the database

    /**
     * Applies a block that was sent through the conduit
     *
     * @param nfo the received record
     */
    public void applyBlock(SongInfo nfo) {
        // A non-zero year is the marker set by toDeletedRecord.
        if (nfo.year != 0) {
            //this is a block to be deleted
            removeBlock(nfo);
        } else {
            insertBlock(nfo);
        }
    }

    private void removeBlock(SongInfo nfo) {
        //try to find the block
        LockHelper.releaseSharedLock();
        Track v = table.nodeResolver.findForTarget(host, nfo.lengthSeconds);
        if (v != null) {
            FlaggedItem i = table.cueIndex.findFirst(v);
            if (i != null) {
                i.remove();
            }
        }
        LockHelper.startTiming();
        // The acknowledgement is sent even when no local block was found.
        queueBlockRemoval(nfo.year);
    }

    /**
     * Insert a block in the database and acknowledge it
     *
     * @param nfo the received record
     */
    private void insertBlock(SongInfo nfo) {
        //create the block
        LockHelper.releaseSharedLock();
        Track gv = table.nodeResolver.create(host, //
                nfo.artist, //
                nfo.album, //
                nfo.trackNumber);
        Track cd = table.nodeResolver.findOrCreateBpmdjOf(gv);
        cd.setEndLine(nfo.lengthSeconds);
        Mp3Token inf = SongAnalyzer.lookup(gv);
        //store the track information
        inf.setPathAndLabel(nfo.genre, nfo.title);
        //create the beat graph to track connection
        BeatgraphTrack bt = table.cueLocator.locate(Replayer.spanKey(nfo.analysis));

        //create the mix block
        FlaggedItem i = FlaggedItem.registry.findOrCreate(cd, bt);
        i.setMarkedAt(nfo.durationMs, nfo.keyIndex != 0);
        LockHelper.startTiming();
        EntryRegistry.addClusterEntry(table, host.getServerConnection(), i);
        // The sender's block id, carried in bitrate, is acknowledged after the block is
        // registered.
        queueBlockRemoval(nfo.bitrate);
    }

    /**
     * Applies a link that was sent through the conduit
     *
     * @param nfo the received record
     */
    public void applyLink(AnalysisTokenData nfo) {
        LockHelper.releaseSharedLock();
        BeatgraphTrack bt = table.cueLocator.locate(Replayer.spanKey(nfo.payload));

        //update the local database: the result is kept under the local beat graph track, not the
        //sender's number (nfo.kind)
        AnalysisResult bl = table.cache.getOrCreate(bt.index);
        bl.setKind(bt.index);
        bl.setInts(nfo.beatOffsets);
        bl.setBytes(nfo.flags);
        bl.setFloats(nfo.energies);
        LockHelper.startTiming();
        // The id goes back in sampleRate, which acceptLinkSync on the peer reads.
        queueLinkRemoval(nfo.sampleRate);
    }

    //          Outgoing communication

    /**
     * Signal that a given link was processed
     *
     * @param direction the link id
     */
    private void queueLinkRemoval(int direction) {
        if (host.connection == null) {
            return;
        }
        //signal that our request was accepted
        AnalysisTokenData link = new AnalysisTokenData();
        link.sampleRate = direction;
        host.connection.send(link);
    }

    /**
     * Signal that a given mix block was processed
     *
     * @param direction the block id
     */
    private void queueBlockRemoval(int direction) {
        if (host.connection == null) {
            return;
        }
        //signal that our request was accepted
        SongInfo link = new SongInfo();
        link.bitrate = direction;
        host.connection.send(link);
    }
}
