/*
 * Frames messages over a socket channel: each frame is a 4-byte big-endian length and then that
 * many body bytes, and a length of -1 is a ping with no body. readAvailable collects an incoming
 * body into readPages and hands it through server.readMessage to onMessage, one frame per call.
 * Outgoing messages wait in the outbox until pump, run from updateInterest, serializes one into
 * writePages. A small state machine then moves it out through the 4096-byte writeBuffer, and a
 * ping is sent instead when the outbox is empty and five seconds have passed.
 */
package org.elrotra.engine.tasks;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.elrotra.store.file.Page;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Message;
import org.elrotra.wire.WireWriter;

public class Connection implements Comparable {

	private static int connectionCount;
	/**
	 * Serials start at 1 and rise with each construction, so compareTo orders connections by
	 * creation.
	 */
	public final int serial = ++connectionCount;

	public int compareSerial(Connection other) {
		if (this.serial < other.serial) {
			return -1;
		}
		else if (this.serial > other.serial) {
			return 1;
		}
		else {
			return 0;
		}
	}

	@Override
	public int compareTo(Object o) {
		return this.compareSerial((Connection)o);
	}

	SocketChannel channel;
	SelectionKey selectionKey;
	public String remoteAddress;
	protected Server server;
	protected boolean open = true;

	private final Outbox outbox = new Outbox();

	// Length header value that marks a ping
	private final int unsetMarker = -1;

	// Longest message a peer may announce, far above the longest one sent (a 64 KiB file block)
	private static final int maxMessageLength = 1 << 24;


	// Read management
	ByteBuffer readBuffer = ByteBuffer.allocate(4096);
	boolean readingHeader = true;
	int remainingBytes = 4;
	long readOffset;
	PageTable readPages = new PageTable();

	BufferReader reader = new BufferReader(readPages);

	// Write state. Holds one complete message at a time.
	final PageTable writePages = new PageTable();
	final WireWriter writer = new WireWriter(writePages);
	
	ByteBuffer writeBuffer = ByteBuffer.allocate(4096);
	
	/**
	 * 0 picks the next message or ping, 2 puts the length header in writeBuffer, 1 flushes
	 * writeBuffer, and 3 copies the next body chunk into writeBuffer.
	 */
	int writeState = 0;
	/**
	 * Counts the bytes of the current message already copied out of writePages; it is -1 while a
	 * ping is in flight.
	 */
	int writeOffset = 0;

	/**
	 * Starts at 0, so the first idle pump sends a ping at once.
	 */
	long lastPing;

	public Connection(Server server, Endpoint endpoint) throws IOException {
		channel = SocketChannel.open(new InetSocketAddress(endpoint.host(), endpoint.port()));
		this.server = server;
		register();
	}

	public Connection(Server server, SocketChannel socket) {
		this.channel = socket;
		this.server = server;
		register();
	}

	private void register() {
		remoteAddress = channel.socket().getInetAddress().getHostAddress();
		Server.registrationEvents.dispatch(this);
	}

	// Accept data
	public boolean readAvailable() throws IOException {
		if (!open) {
			return false;
		}

		while (true) {
			if (readingHeader) {
				if (remainingBytes > 0) {
					// Limit 4 keeps body bytes out of the header read, and the position is kept,
					// so a header split across reads resumes where it stopped.
					readBuffer.limit(4);
					int read = channel.read(readBuffer);
					// End of stream closes the connection, while zero bytes means the socket has
					// nothing more for now.
					if (read < 0) {
						close(null);
						return false;
					}
					if (read <= 0)
						return false;
					remainingBytes -= read;
				}
				if (remainingBytes == 0) {
					assert readBuffer.position() == 4;
					int len = readBuffer.getInt(0);
					if (len == unsetMarker) {
						// Ping -- do nothing
						remainingBytes = 4;
					}
					else if (len < 0 || len > maxMessageLength) {
						throw new IOException("Invalid message length: " + len);
					}
					else {
						// A zero length leaves nothing to read, so the body branch delivers an
						// empty message on the next pass of the loop.
						remainingBytes = len;
						readOffset = 0;
						readingHeader = false;
						reader.position = len;
					}

					readBuffer.position(0);
				}
			}
			else {
				if (remainingBytes > 0) {

					// Capping each read at the rest of the body keeps bytes of the next frame out
					// of this one.
					if (remainingBytes > 4096) {
						readBuffer.limit(4096);
					}
					else {
						readBuffer.limit(remainingBytes);
					}

					int read = channel.read(readBuffer);

					if (read < 0) {
						close(null);
						return false;
					}
					if (read <= 0)
						return false;

					remainingBytes -= read;
				}

				readBuffer.limit(readBuffer.position());
				readBuffer.position(0);

				while (true) {
					int rem = readBuffer.remaining();

					if (rem <= 0)
						break;

					// Copies stop at the page end: with a 4096-byte page at offset 0, readOffset
					// 4000 and 200 bytes buffered, 96 go into this page and the other 104 into the
					// next.
					Page page = readPages.getPage(readOffset);
					int ptr = (int)(readOffset - page.offset);
					int remIn = page.data.length - ptr;

					if (rem > remIn) {
						rem = remIn;
					}

					readBuffer.get(page.data, ptr, rem);
					readOffset += rem;

				}

				readBuffer.position(0);

				// Only one frame is delivered per call, and the header state is restored after
				// delivery so the next call starts on a new length.
				if (remainingBytes == 0) {
					reader.reset(0);

					deliverIncoming();

					readingHeader = true;
					remainingBytes = 4;
					return true;
				}
			}
		}
	}

	private void deliverIncoming() {
		onMessage(server.readMessage(this.reader));
	}

	/**
	 * Returns true when writeBuffer still holds bytes the socket would not take, and false when
	 * nothing is left to send. A ping is tried only when sendNextMessage finds the outbox empty.
	 */
	private boolean pump() throws IOException {
		while (true) {
			switch(writeState) {
				case 0:
					// Try to get a message
					if (sendNextMessage() || sendPing())
						break;
					else
						return false;
				case 1:
					// Flush
					if (!flushWriteBuffer())
						return true;

					break; // Move on to next state

				case 2:
				case 3:
					// Prepare buffer
						prepareWrite();
			}
		}
	}

	// Write pending data and update the selection interest.
	public void updateInterest() throws IOException {
		// Network thread only
		boolean write = pump();
		// Closing the channel cancels the key, and interestOps on a cancelled key throws.
		if (this.selectionKey.isValid())
			this.selectionKey.interestOps(write ? SelectionKey.OP_WRITE | SelectionKey.OP_READ : SelectionKey.OP_READ); // updates writable interest
	}

	private void prepareWrite() {
		int len;

		if (writeState == 2) {
			// The writer was set back to 0 before serializing, so its offset is the body length.
			len = (int) writer.getOffset();
			this.writeBuffer.limit(4);
			this.writeBuffer.position(0);
			this.writeBuffer.putInt(len);
			writeOffset = 0;
			this.writeState = 1;
			this.writeBuffer.position(0);

			return;
		}
		else {
			len = (int)(writer.getOffset() - writeOffset);
			// A ping sets writeOffset to -1, so once its header is flushed this returns to state 0
			// without touching any page.
			if (writeOffset < 0 || len == 0) {
				writeState = 0;
				return;
			}
		}

		// Example: a 5000-byte body goes out as the 4-byte header, then 4096 bytes from the first
		// page, then 904, and a len of 0 ends it.
		Page page = writePages.getPage(writeOffset);
		int ptr = (int)(writeOffset - page.offset);
		int rem = 4096 - ptr;

		if (len > rem) {
			len = rem;
		}

		if (len > this.writeBuffer.capacity()) {
			len = this.writeBuffer.capacity();
		}

		this.writeBuffer.limit(len);
		this.writeBuffer.position(0);
		this.writeBuffer.put(page.data, ptr, len);
		writeOffset += len;
		
		this.writeState = 1;
		this.writeBuffer.position(0);
	}

	private boolean flushWriteBuffer() throws IOException {
		int written = this.channel.write(this.writeBuffer);

		// A zero write keeps state 1, so pump returns true and write interest stays on; a partial
		// write also keeps state 1 and is retried.
		if (written == 0)
			return false;

		if (this.writeBuffer.remaining() == 0)
			this.writeState = 3;

		return true;
	}


	final private boolean sendPing() {
		long now = System.currentTimeMillis();

		if (now - this.lastPing < 5000)
			return false;
		else
			this.lastPing = now;

		this.writeBuffer.limit(4);
		this.writeBuffer.position(0);
		this.writeBuffer.putInt(-1);
		this.writeBuffer.position(0);
		writeOffset = -1;
		writeState = 1; // Flush

		return true;
	}

	private boolean sendNextMessage() {
		if (!open)
			return false;

		Message mo = outbox.dequeue();

		if (mo == null) {
			return false;
		}

		// writer page management
		writer.setPosition(0);
		// The body starts with the message's class id as a varint, followed by the message's own
		// fields.
		writer.writeVarInt(server.classId(mo.getClass()));
		mo.writeTo(writer);
		writeState = 2; // prepare write

		return true;
	}
	
	/**
	 * Only queues the message; it is serialized when it reaches the front in sendNextMessage.
	 */
	public void send(Message m) {
		outbox.enqueue(m);
		Server.sendSignal.notifyChanged();
	}

	protected void close(Exception e) {
		if (e != null) {
			System.err.print(e);
		}

		// Clearing open stops readAvailable and sendNextMessage, so messages still queued are not
		// sent.
		open = false;
		try {
			channel.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		server.removeConnection(this);
	}

	public void announceDisconnect() {
		Server.disconnectEvents.dispatch(this);
	}

	/**
	 * Receives each decoded message and does nothing here; being protected, it can be overridden
	 * by a subclass.
	 */
	protected void onMessage(Message m) {
		// Unimplemented
	}
}
