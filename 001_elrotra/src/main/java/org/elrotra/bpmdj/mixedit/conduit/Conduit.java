/*
 * Conduit is a stored Segment record matched to a peer's database timestamp. A ServerConnection
 * looks it up or creates it during the handshake, then attaches itself and a new MixSession to it.
 * Directories received from the peer are stored under the conduit and sort together, so size can
 * count them and cleanup can remove them one by one, along with the tracks, mix editor nodes and
 * analysis tokens hanging off each. release drops the session and connection when the link closes.
 * Lookups and removals run under LockHelper's lock, taken either here or by the caller.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.util.TreeSet;

import org.elrotra.lock.LockHelper;
import org.elrotra.engine.tasks.Connection;
import org.elrotra.bpmdj.mixedit.application.Database;
import org.elrotra.bpmdj.mixedit.beatgraph.Segment;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.DirectoryFactory;
import org.elrotra.bpmdj.mixedit.beatgraph.DirectoryKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenFactory;
import org.elrotra.bpmdj.mixedit.beatgraph.FileTokenKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenKeyComparator2;
import org.elrotra.bpmdj.mixedit.beatgraph.TokenRegistry;
import org.elrotra.bpmdj.mixedit.beatgraph.MixEditorRegistry;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.beatgraph.Directory;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;

/**
 * Stored conduit record, bound to a live connection and its mix session
 *
 */
public class Conduit extends Segment {
	public Connection connection;
	public MixSession session;

	
	/**
	 * Seeks the record keyed by the current database timestamp and the peer's timestamp. When none
	 * exists, the current segment is given that range, so the same peer timestamp resolves to it
	 * on the next handshake. The lock covers both the seek and the range update.
	 */
	public static Conduit acquire(long timestamp) {
		LockHelper.lock();
		TokenKeyComparator cmp = new TokenKeyComparator(TokenRegistry.tokenComparator);
		cmp.timeKey = Database.timestamp;
		cmp.indexKey = timestamp;
		Conduit c = (Conduit) cmp.seekExact();
		if (c == null) {
			c = currentSegment();
			c.setRange(Database.timestamp, timestamp);
		}
		LockHelper.unlock();
		return c;
	}
	
	/**
	 * Takes this conduit for a receiving session in the given mode, kept as the record's kind. The
	 * caller holds the lock.
	 */
	public void acquire(int mode) {
		setKind(mode);
	}

	/**
	 * The number of directories received through this conduit, 0 while nothing has come from the
	 * peer yet. The caller holds the lock.
	 */
	public int size() {
		DirectoryKeyComparator cmp = new DirectoryKeyComparator(DirectoryFactory.comparator);
		cmp.info.setValue(this);
		cmp.seekFirst();
		int count = 0;
		Directory check;
		// Directories of this conduit follow each other from the first key, so counting stops at
		// the first directory of another conduit or at the end of the index.
		while ((check = (Directory) cmp.advance()) != null && check.info.index == index) {
			count++;
		}
		return count;
	}

	@Override
	public String toString() {
		return "Conduit-" + getStart() +"-"+ (getEnd());
	}

	public void attach(Connection a, boolean isLocal) {
		this.connection = a;
		this.session = new MixSession(this, isLocal);
	}

	public ServerConnection getServerConnection() {
		return (ServerConnection) connection;
	}

	public ClientConnection getSocketConnection() {
		return (ClientConnection) connection;
	}	
	
	/**
	 * A second call finds the session already null and only clears the connection again.
	 */
	public void release() {
		if (session != null) {
			session.close();
			session = null;
		};
		connection = null;
	}

	public void cleanup() {
		// Each pass locks, removes one directory with everything collected under it, then unlocks,
		// so other lock users can run between directories. Both break paths leave the loop still
		// locked, which is why the lock is released once more after it.
		while (true) {
			LockHelper.lock();
			// next directory still owned by this conduit
			DirectoryKeyComparator cmp = new DirectoryKeyComparator(DirectoryFactory.comparator);
			cmp.info.setValue(this);
			cmp.seekFirst();
			Directory check = (Directory) cmp.advance();
			if (check == null) break;
			if (check.info.index != index) break;
			TreeSet<Track> tasks = new TreeSet<Track>();
			TreeSet<MixEditNode> blocks = new TreeSet<MixEditNode>();
			TreeSet<Mp3Token> subtasks = new TreeSet<Mp3Token>();
			// Gathers every track of the directory and, per track, either its mix editor nodes or
			// its analysis tokens; the TreeSets drop duplicates before anything is unregistered.
			collectTasks(check, tasks, blocks, subtasks);
			
			check.unregister();
			for (Track entry : tasks) 
				entry.unregister();
			for (MixEditNode block : blocks) 
				block.detach();
			for (Mp3Token token : subtasks)
				token.unpublish();
			LockHelper.unlock();
		}
		LockHelper.unlock();
		
	}

	private void collectTasks(Directory check, TreeSet<Track> tasks, TreeSet<MixEditNode> blocks,
			TreeSet<Mp3Token> subtasks) {
		FileTokenKeyComparator tcmp = new FileTokenKeyComparator(FileTokenFactory.comparator);
		tcmp.directory.setValue(check);
		// Walks tracks from the first one keyed under the directory until the directory index
		// changes. BPMDJ files contribute their mix editor nodes, other tracks contribute tokens
		// only when refreshAll returns true, and every track is collected.
		for (tcmp.seekFirst(); true; ) { 
			Track next = (Track) tcmp.advance();
			if (next == null) break;
			if (next.directory.index != check.index) break;
			if (next.isBpmdjFile())
				collectBlocks(next, blocks);
			else if (next.refreshAll())
				collectSubtasks(next, subtasks);
			tasks.add(next);
		}
	}

	private void collectSubtasks(Track next, TreeSet<Mp3Token> subtasks) {
		TokenKeyComparator2 cmp = new TokenKeyComparator2(SongAnalyzer.comparator);
		cmp.key.setValue(next);
		// The bounded seek limits the walk to this track's tokens, so advance returns null once
		// they run out.
		cmp.seekFirstBounded();
		while (true) {
			Mp3Token token = (Mp3Token) cmp.advance();
			if (token == null) break;
			subtasks.add(token);
		}
	}

	private void collectBlocks(Track next, TreeSet<MixEditNode> blocks) {
		BeatKeyComparator bcmp = new BeatKeyComparator(MixEditorRegistry.beatOrder);
		bcmp.beatKey.setValue(next);
		bcmp.seekFirstBounded();
		while (true) {
			MixEditNode block = (MixEditNode) bcmp.advance();
			if (block == null) break;
			blocks.add(block);
		}
	}
}
