/*
 * Serves one remote peer over a socket. Each incoming message is dispatched by type to the
 * session, to one of two tree syncers, to the table of open file readers, or to local handlers
 * that read or change the editor model and database. On construction it sends a hello and starts
 * both syncers, the index handler as id 0 and the replayer as id 1. On close it releases the
 * session, closes any open readers and detaches the syncers. Files are sent in blocks: an open
 * request creates a FileBlockReader keyed by track id, block requests read slices of the file, and
 * a close request removes the reader. Handlers that touch the model put their work between
 * LockHelper.releaseSharedLock and LockHelper.startTiming.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;

import org.elrotra.cache.BlobRecord;
import org.elrotra.cache.CounterRecord;
import org.elrotra.cache.ItemList;
import org.elrotra.cache.ItemRecord;
import org.elrotra.cache.SlotRecord;
import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.beatgraph.ClipList;
import org.elrotra.bpmdj.mixedit.beatgraph.Clip;
import org.elrotra.bpmdj.mixedit.beatgraph.IdRecord;
import org.elrotra.bpmdj.mixedit.beatgraph.IntValueMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.ObjectMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.PairIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.PositionRecord;
import org.elrotra.bpmdj.mixedit.beatgraph.SingleIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.SixIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.TripleIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.ValueMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.EmptyMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.AnalysisTokenData;
import org.elrotra.bpmdj.mixedit.beatgraph.SongInfo;
import org.elrotra.bpmdj.mixedit.beatgraph.SegmentMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.NamedTimestamp;
import org.elrotra.bpmdj.mixedit.decode.Mp3Stream;

public class ClientConnection extends org.elrotra.engine.tasks.Connection {
    private org.elrotra.bpmdj.mixedit.process.EditorContext model;
    Conduit session;
    org.elrotra.index.Handler sync;
    Replayer replayer;
    /**
     * Counts how many of the two syncers currently have state flag 2; the state listeners change
     * it only when a syncer's state changes.
     */
    int openCount = 0;

    public ClientConnection(ConnectionManager manager, SocketChannel socket) {
        super(manager, socket);
        model = new org.elrotra.bpmdj.mixedit.process.EditorContext();
        send(ConnectionManager.createHello());
        register();
        ConnectionManager.errorReporter.reportConnect(this);
    }

    @Override
    protected void onMessage(org.elrotra.wire.Message message) {
        // Messages that arrive after the connection stopped being open are dropped.
        if (!open) return;
        if (message instanceof NamedTimestamp) {
            openSession((NamedTimestamp) message);
        } else if (message instanceof ObjectMessage) {
            handleInfoRequest((ObjectMessage) message);
        } else if (message instanceof IntValueMessage) {
            handleOpenRequest((IntValueMessage) message);
        } else if (message instanceof SingleIntMessage) {
            handleReaderOpen((SingleIntMessage) message);
        } else if (message instanceof PairIntMessage) {
            handleBlockRequest((PairIntMessage) message);
        } else if (message instanceof IdRecord) {
            handleReaderClose((IdRecord) message);
        } else if (message instanceof ItemRecord) {
            // Single item records go to the static Handler.applyRecord, while item lists go to
            // this connection's own sync handler.
            org.elrotra.index.Handler.applyRecord((ItemRecord) message);
        } else if (message instanceof ItemList) {
            sync.applyItems((ItemList) message);
        } else if (message instanceof ClipList) {
            replayer.replayBatch((ClipList) message);
        } else if (message instanceof Clip) {
            // A single clip is replayed statically, while a ClipList goes through this
            // connection's replayer.
            Replayer.replay((Clip) message);
        } else if (message instanceof SlotRecord) {
            // These four message kinds carry a syncer id (0 or 1) in differently named fields, and
            // selectReplayer picks the target from it.
            handleSegmentData((SlotRecord) message);
        } else if (message instanceof BlobRecord) {
            handleSegment((BlobRecord) message);
        } else if (message instanceof CounterRecord) {
            handleFinish((CounterRecord) message);
        } else if (message instanceof org.elrotra.index.CountedList) {
            handleCountedList((org.elrotra.index.CountedList) message);
        } else if (message instanceof SongInfo) {
            // These three branches use session, which exists only after a compatible
            // NamedTimestamp has been handled.
            session.session.acceptBlockSync((SongInfo) message);
        } else if (message instanceof AnalysisTokenData) {
            session.session.acceptLinkSync((AnalysisTokenData) message);
        } else if (message instanceof EmptyMessage) {
            session.session.resetAll();
        } else if (message instanceof PositionRecord) {
            saveFile((PositionRecord) message);
        } else if (message instanceof ValueMessage) {
            closeEntry(((ValueMessage) message).value);
        }
    }

    /**
     * Resolves the track with this id to its mp3 counterpart and adds it to the model's track
     * index, then finishes the database step. An unknown id or an unmatched track skips only the
     * index update.
     */
    private void closeEntry(int entry) {
        LockHelper.releaseSharedLock();
        org.elrotra.bpmdj.mixedit.queue.Track track = org.elrotra.bpmdj.mixedit.queue.Track.get(entry);
        if (track != null) {
            org.elrotra.bpmdj.mixedit.queue.Track match = model.nodeResolver.findMp3Of(track);
            if (match != null) {
                model.trackIndex.add(match);
            }
        }
        AppContext.database.finish(-2);
        LockHelper.startTiming();
    }

    /**
     * Writes r.beat as the tempo of the track with id r.bar. A failed write is swallowed; the
     * track is still refreshed and its path reported.
     */
    private void saveFile(PositionRecord r) {
        LockHelper.releaseSharedLock();
        org.elrotra.bpmdj.mixedit.queue.Track track = org.elrotra.bpmdj.mixedit.queue.Track.get(r.bar);
        if (track != null) {
            File f = track.getFile();
            try {
                org.elrotra.bpmdj.mixedit.analysis3.AudioFile.setTempo(f, r.beat);
            } catch (IOException e) {
            }
            track.refresh();
            ConnectionManager.errorReporter.reportStatus(this, f.toString());
        }
        LockHelper.startTiming();
    }

    private void openSession(NamedTimestamp message) {
        // An incompatible hello is ignored, which leaves session null.
        if (!ConnectionManager.isCompatible(message)) return;
        session = Conduit.acquire(message.timestamp);
        session.attach(this, true);
    }

    @Override
    protected void close(Exception cause) {
        // Order: base close, error report, session release, then the open readers, then the
        // syncers.
        super.close(cause);
        if (cause != null) ConnectionManager.errorReporter.reportException(this, cause);
        if (session != null) session.release();
        deliverIncomingReaders();
        deliverIncoming();
    }

    /**
     * The observers are attached before begin, so a state change made while the syncers start is
     * seen. openCount restarts at zero with the new pair.
     */
    private void register() {
        openCount = 0;
        sync = new org.elrotra.index.Handler(this);
        replayer = new Replayer(this);
        replayer.stateFlag.addObserver(replayListener);
        sync.stateFlag.addObserver(syncListener);
        sync.begin();
        replayer.begin();
    }

    private void deliverIncoming() {
        // Observers are removed before the fields are nulled. The state listeners also check for
        // null, so a queued run after this does nothing.
        replayer.stateFlag.removeObserver(replayListener);
        sync.stateFlag.removeObserver(syncListener);
        sync.beginFrame();
        sync = null;
        replayer.close();
        replayer = null;
    }

    void updateOpenCount(boolean up) {
        if (up) {
            openCount++;
            // Reports an open when the first syncer reaches state 2, and a close when the last one
            // leaves it.
            if (openCount == 1) ConnectionManager.errorReporter.reportOpen(this);
        } else {
            openCount--;
            if (openCount == 0) ConnectionManager.errorReporter.reportClose(this);
        }
    }

    private org.elrotra.events.ScheduledTask replayListener = new ReplayStateListener(this);

    private org.elrotra.events.ScheduledTask syncListener = new SessionStateListener(this);

    private void handleCountedList(org.elrotra.index.CountedList c) {
        org.elrotra.index.TreeSyncer target = selectReplayer(c.count);
        target.compareWith(c);
    }

    private void handleFinish(CounterRecord finish) {
        org.elrotra.index.TreeSyncer target = selectReplayer(finish.value);
        target.requestFlush();
    }

    private void handleSegment(BlobRecord blobRecord) {
        org.elrotra.index.TreeSyncer target = selectReplayer(blobRecord.kind);
        target.receive(blobRecord);
    }

    private void handleSegmentData(SlotRecord slotRecord) {
        org.elrotra.index.TreeSyncer target = selectReplayer(slotRecord.size);
        target.endFrame(slotRecord);
    }

    private org.elrotra.index.TreeSyncer selectReplayer(int target) {
        org.elrotra.index.TreeSyncer tree;
        // Id 1 picks the replayer, id 0 the sync handler, and any other value yields null.
        if (target == 1) tree = replayer;
        else if (target == 0) tree = sync;
        else tree = null;
        return tree;
    }

    private void handleInfoRequest(ObjectMessage x) {
        int offset = x.count;
        int channel = x.index;
        LockHelper.releaseSharedLock();
        // The payload's four corners locate a span index, and the item is then looked up on the
        // given channel.
        int spanId = model.cueLocator.indexOf(new Gadget(x.payload.x1, x.payload.y1, x.payload.x2, x.payload.y2));
        org.elrotra.bpmdj.mixedit.playback.FlaggedItem track = model.cueIndex.find(spanId, channel);
        if (track == null) {
            // The early return also calls startTiming, so the lock bracket is balanced on every
            // path.
            LockHelper.startTiming();
            return;
        }
        org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo info = new org.elrotra.bpmdj.mixedit.editor.entries.PlainEntry(model, null, track).createInfo();
        SixIntMessage reply = new SixIntMessage();
        // The reply echoes the request's count and channel, followed by the exists flag, the
        // analyzed flag, the scale and the tempo.
        reply.first = offset;
        reply.second = x.index;
        String path = track.getElement().getFile().toString();
        reply.third = info.fileExists ? 1 : 0;
        reply.fourth = info.analyzed ? 1 : 0;
        reply.sixth = info.tempo;
        // The scale is sent as a 16-bit fraction. For example, 1.0 becomes 65535 and 0.5 becomes
        // 32767, because the cast truncates 32767.5.
        reply.fifth = (int) (info.scale * 65535.0F);
        // The bracket ends before reporting and sending, so network work happens outside it.
        LockHelper.startTiming();
        ConnectionManager.errorReporter.reportNotice(this, path);
        send(reply);
    }

    private void handleOpenRequest(IntValueMessage r) {
        org.elrotra.bpmdj.mixedit.queue.Track track = org.elrotra.bpmdj.mixedit.queue.Track.get(r.value);
        String path = track.toString();
        ConnectionManager.errorReporter.reportWarning(this, path);
        // A missing file gets no reply, and neither does a decoder IOException.
        if (!track.getFile().exists()) return;
        try {
            Mp3Stream stream = org.elrotra.bpmdj.mixedit.application.AppContext.mp3Cache.createDecoder(path, 0, false, null);
            SegmentMessage f = new SegmentMessage();
            f.version = r.value;
            // The decoder's frame index is exported into the reply, tagged with the track id, and
            // the decoder is closed after sending.
            stream.frameIndex.exportTo(f);
            send(f);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleReaderOpen(SingleIntMessage value) {
        String path = org.elrotra.bpmdj.mixedit.queue.Track.get(value.value).toString();
        ConnectionManager.errorReporter.reportMessage(this, path);
        TripleIntMessage result = new TripleIntMessage();
        result.first = value.value;
        // The reply carries the track id, the block size and the file length, or -1 as the length
        // when the file cannot be opened. Only a successfully opened reader is stored.
        result.second = FileBlockReader.blockSize;
        try {
            FileBlockReader reader = new FileBlockReader(this, value.value, path);
            result.third = reader.getLength();
            readers.put(reader);
        } catch (IOException e) {
            result.third = -1;
        }
        send(result);
    }

    private void handleBlockRequest(PairIntMessage value) {
        // value.first is the track id used as the reader key, and value.second is the block index.
        FileBlockReader reader = (FileBlockReader) readers.get(value.first);
        reader.readBlock(value);
    }

    private void handleReaderClose(IdRecord v) {
        FileBlockReader reader = (FileBlockReader) readers.remove(v.trackIndex);
        // Ids with no open reader are ignored. Otherwise the reader is closed and its path and
        // byte count reported.
        if (reader == null) return;
        reader.close();
        ConnectionManager.errorReporter.reportMessageWithSize(this, reader.path, reader.bytesRead);
    }

    /**
     * Open readers keyed by FileBlockReader.id through ReaderKeyMapper, so requests find them by
     * the id the peer sends.
     */
    private final org.elrotra.cache3.StrongHashTable readers = new ReaderKeyMapper(this);


    private void deliverIncomingReaders() {
        // Each reader still open at disconnect is closed and reported as if the peer had closed
        // it, and then the table is emptied.
        for (FileBlockReader reader : (Iterable<FileBlockReader>) readers) {
            reader.close();
            ConnectionManager.errorReporter.reportMessageWithSize(this, reader.path, reader.bytesRead);
        }
        readers.clear();
    }
}
