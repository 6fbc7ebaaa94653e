/*
 * ConnectionManager is the single Server, reached through INSTANCE, that keeps the outgoing
 * ServerConnections to remote peers apart from the incoming ClientConnections. start hands the
 * peer list in scheduler2 to a ManagerAdapter, whose addItem schedules a ReconnectTask per peer.
 * Each task calls connectTo, which opens a ServerConnection and publishes it in connections2. When
 * a server connection is removed, or opening one throws, a new reconnect is scheduled, so each
 * peer keeps cycling between connected and retrying. Both sides of a link depend on the same hello
 * version and the same message type numbers registered here.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.TreeMap;

import org.elrotra.engine.tasks.Connection;
import org.elrotra.engine.tasks.Endpoint;
import org.elrotra.engine.tasks.Server;
import org.elrotra.index.TreeSyncer;
import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.application.Database;
import org.elrotra.bpmdj.mixedit.beatgraph.SingleIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.TripleIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.PairIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.ByteBlockMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.ObjectMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.SixIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.ValueMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.Clip;
import org.elrotra.bpmdj.mixedit.beatgraph.ClipList;
import org.elrotra.bpmdj.mixedit.beatgraph.EmptyMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.AnalysisTokenData;
import org.elrotra.bpmdj.mixedit.beatgraph.SongInfo;
import org.elrotra.bpmdj.mixedit.beatgraph.IntValueMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.SegmentMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.NamedTimestamp;
import org.elrotra.bpmdj.mixedit.beatgraph.IdRecord;
import org.elrotra.bpmdj.mixedit.beatgraph.PositionRecord;
import org.elrotra.bpmdj.mixedit.data.Payload;

public class ConnectionManager extends Server {
	/**
	 * Incoming connections; they are dropped from here in removeConnection, while server
	 * connections are tracked in connections2 instead.
	 */
	private final ArrayList<ClientConnection> transports = new ArrayList<ClientConnection>();
	public final ConduitHolder connections2 = new ConduitHolder();
	public final SourceList scheduler2 = new SourceList();
	/**
	 * Latest ReconnectTask per peer. Scheduling again replaces the entry, so cancelReconnect only
	 * reaches the most recent task.
	 */
	private TreeMap reconnectTasks = new TreeMap();
	public static final ConnectionManager INSTANCE = new ConnectionManager();
	public static final ErrorReporter errorReporter = new ErrorReporter();
	
	private ConnectionManager() {
	};

	public String getLocalAddress() {
		try {
			// Returns the local host's address with the configured listening port, e.g. an address
			// followed by ":" and the port number, or null when the host name cannot be resolved.
			String hostAddress = InetAddress.getLocalHost().getHostAddress();
			int port = Server.portSetting.value;
			return hostAddress + ":" + port;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public void removeConnection(Connection connection) {
		// After the base removal, a server connection is withdrawn from connections2 and unlinked
		// from its peer entry, then a retry is queued for that peer.
		super.removeConnection(connection);
		if (connection instanceof ServerConnection) {
			ServerConnection conn = (ServerConnection) connection;
			connections2.removeItem(conn);
			conn.logger.setOwner((ServerConnection) null);
			scheduleReconnect(conn.logger);
		} else {
			transports.remove(connection);
		};
	}
	
	@Override
	protected Connection connectTo(Endpoint hostname) {
		// The endpoint is always one of the Source peers. Its notes are cleared before each
		// attempt, so they only describe the current try.
		Source peer = (Source) hostname;
		try {
			peer.history.clear();
			peer.addNote("Connecting to " + hostname.host() + ":" + hostname.port());
			// The constructor already sends the hello and starts both syncers, so the connection
			// is live before it is listed in connections2.
			ServerConnection conn  = new ServerConnection(this, peer);
			connections2.addItem(conn);
			return conn;
		} catch (IOException e) {
			// On failure null is returned, the endpoint shows the cause and a retry is scheduled.
			peer.addNote("Failed " + e.getLocalizedMessage());
			scheduleReconnect(peer);
			return null;
		}
	}

	@Override
	protected Connection createConnection(SocketChannel c) {
		ClientConnection conn = new ClientConnection(this, c);
		transports.add(conn);
		return conn;
	}
	
	static NamedTimestamp createHello() {
		NamedTimestamp timestamp = new NamedTimestamp();
		timestamp.setTimestamp(Database.timestamp);
		timestamp.setName("v0.1.1");
		return timestamp;
	}

	/**
	 * A peer is accepted only when it reports the exact version string sent by createHello and a
	 * nonzero database timestamp.
	 */
	static boolean isCompatible(NamedTimestamp here) {
		String there = here.name;
		return there != null && "v0.1.1".equals(there)
				&& here.timestamp != 0L;
	}
	
	public void registerMessageTypes() {
		// The numbers are the type ids on the wire, so both ends must register the same class
		// under the same id. TreeSyncer's own types are registered from 100 on.
		registerClass(EmptyMessage.class,
				Integer.valueOf(3));
		registerClass(Payload.class,
				Integer.valueOf(8));
		registerClass(ObjectMessage.class,
				Integer.valueOf(13));
		registerClass(SixIntMessage.class,
				Integer.valueOf(14));
		registerClass(IntValueMessage.class,
				Integer.valueOf(15));
		registerClass(SegmentMessage.class,
				Integer.valueOf(16));
		registerClass(SingleIntMessage.class,
				Integer.valueOf(17));
		registerClass(TripleIntMessage.class,
				Integer.valueOf(18));
		registerClass(PairIntMessage.class,
				Integer.valueOf(19));
		registerClass(ByteBlockMessage.class,
				Integer.valueOf(20));
		registerClass(IdRecord.class,
				Integer.valueOf(21));
		registerClass(NamedTimestamp.class,
				Integer.valueOf(24));
		registerClass(Clip.class,
				Integer.valueOf(25));
		registerClass(ClipList.class,
				Integer.valueOf(26));
		registerClass(SongInfo.class,
				Integer.valueOf(27));
		registerClass(AnalysisTokenData.class,
				Integer.valueOf(28));
		registerClass(PositionRecord.class,
				Integer.valueOf(29));
		registerClass(ValueMessage.class,
				Integer.valueOf(30));
		TreeSyncer.registerTypes(this, 100);
	}

	public void resetConnections() {
		this.startListening();
	}

	public void start() {
		// The adapter's addItem and removeItem turn peers joining or leaving scheduler2 into
		// scheduled or cancelled reconnects; loadAll then fills the list.
		new ManagerAdapter(this, INSTANCE.scheduler, scheduler2);
		scheduler2.loadAll();
	}


	void cancelReconnect(Source remote) {
		remote.cancel((ScheduledTask) reconnectTasks.get(remote));
	}

	void scheduleReconnect(Source remote) {
		ReconnectTask task = new ReconnectTask(this, remote);
		reconnectTasks.put(remote, task);
		remote.schedule(task);
	}
}
