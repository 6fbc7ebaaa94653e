/*
 * Owns the nonblocking selector, the list of live connections and a registry that maps message
 * classes to numeric ids. Construction opens the selector, gives the scheduler a low-priority
 * timer thread and wires tasks to the shared static signals: the registration and disconnect
 * dispatches, the send signal, the port setting and the listening toggle. readMessage reads a
 * varint class id, builds that class through its no-argument constructor and lets the new object
 * read its own fields.
 */
package org.elrotra.engine.tasks;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.TreeMap;

import org.elrotra.events.Dispatcher;
import org.elrotra.events.IntSetting;
import org.elrotra.events.Observable2;
import org.elrotra.events.Scheduler;
import org.elrotra.events.Subscriber;
import org.elrotra.events.Toggle2;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Message;

public class Server {
	/**
	 * Both maps are filled together by registerClass, so classId and newMessage agree on the id
	 * for a class.
	 */
	private final TreeMap classesById = new TreeMap();
	private final TreeMap idsByName = new TreeMap();

	// Global signals shared by the network tasks.
	public static final Dispatcher registrationEvents = new Dispatcher();
	public static final IntSetting portSetting = new IntSetting();
	public static final Toggle2 listening = new Toggle2();

	public static final Observable2 sendSignal = new Observable2();
	public static final Dispatcher disconnectEvents = new Dispatcher();

	/**
	 * ConnectionRegistrar fills this list, and the selector loop walks it to refresh interests and
	 * remove connections that fail.
	 */
	final ArrayList<Connection> connections = new ArrayList<>();
	Selector selector;
	public final Scheduler scheduler = new SelectorScheduler(this);

	public static Server instance;

	public void registerClass(Class messageClass, Integer id) {
		String name = messageClass.getName();
		classesById.put(id, messageClass);
		idsByName.put(name, id);
	}

	// Start listening for connections on the default port, 8067 unless the bpmdj.port system
	// property names another.
	public void startListening() {
		Server.portSetting.setValue(Integer.getInteger("bpmdj.port", 8067));
	}

	public void handleAccepted(SocketChannel client) {
		this.createConnection(client);
	}

	protected Connection connectTo(Endpoint endpoint) {
		try {
			return new Connection(this, endpoint);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected Connection createConnection(SocketChannel client) {
		return new Connection(this, client);
	}

	/**
	 * The class needs a public no-argument constructor, and any reflection failure is printed and
	 * turned into a null result.
	 */
	private Message newMessage(int classID) {
		Class klass = (Class) classesById.get(classID);
		Message o;
		try {
			o = (Message) klass.getConstructor().newInstance();
			return o;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Message readMessage(BufferReader reader) {
		// The id comes first on the wire, followed by the body that the built message reads
		// itself.
		int classID = reader.readVarintAuto();
		Message message = this.newMessage(classID);
		message.readFrom(reader);
		return message;
	}

	public int classId(Class classValue) {
		String name = classValue.getName();
		return (Integer) idsByName.get(classValue.getName());
	}

	public Server() {
		Server.instance = this;
		// The timer thread runs the scheduler loop, including the selector wait, at minimum
		// priority.
		scheduler.newTimer().setPriority(Thread.MIN_PRIORITY);

		try {
			this.selector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
		}

		{
			// A subscriber adds itself to its dispatcher when constructed, and publish makes the
			// task an observer and schedules it once right away.
			Subscriber sub = new Subscriber(Server.registrationEvents);
			sub.publish(new ConnectionRegistrar(this, sub));
		}

		{
			Subscriber sub = new Subscriber(Server.disconnectEvents);
			sub.publish(new QueueDrainTask(this, sub));
		}

		Server.sendSignal.addObserver(new WakeupTask(this));

		// Adding an observer schedules it at once, so ListenerTask and FlushTask each run once
		// even before any change.
		Server.portSetting.addObserver(new ListenerTask(this));
		Server.listening.addObserver(new FlushTask(this));
	}

	public void removeConnection(Connection connection) {
		this.connections.remove(connection);
	}

	void acceptConnection(SelectionKey key) {
		try {
			this.handleAccepted(((ServerSocketChannel) key.channel()).accept());
		} catch (IOException e) {
			System.exit(-1);
		}
	}
}
