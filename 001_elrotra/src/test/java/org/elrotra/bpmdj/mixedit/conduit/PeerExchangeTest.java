package org.elrotra.bpmdj.mixedit.conduit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.CommandLineImportTest;
import org.elrotra.bpmdj.mixedit.application.Main;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.beatgraph.EmptyMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.NamedTimestamp;
import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.editor.entries.RemoteEntryInfo;
import org.elrotra.bpmdj.mixedit.gui.remote.DownloadDialog;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.playlist.action.AppendPrependAction;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache.TaggedRecord;
import org.elrotra.engine.tasks.Connection;
import org.elrotra.engine.tasks.Server;
import org.elrotra.index.Item;
import org.elrotra.index.StringIndex;
import org.elrotra.index.TreeSyncer;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two running programs exchange over the network: each is Main in a work folder and on a port of
 * its own (bpmdj.port), A --daemon and B with its window, the peer added as
 * RemoteSettingsDialog.save adds it, at 127.0.0.1 and the other's port. A third program speaks
 * another version.
 */
class PeerExchangeTest {

	@Test
	void peersGreetSyncTagsDownloadRefuseOldVersionAndReconnect(@TempDir Path dir) throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File musicA = dir.resolve("musicA").toFile();
		musicA.mkdirs();
		CommandLineImportTest.writeClicks(new File(musicA, "click.mp3"), 22050);
		File musicB = dir.resolve("musicB").toFile();
		musicB.mkdirs();
		CommandLineImportTest.writeClicks(new File(musicB, "own.mp3"), 20672);
		File workA = dir.resolve("a").toFile(), workB = dir.resolve("b").toFile(), workOld = dir.resolve("old").toFile();
		int portA = freePort(), portB = freePort(), portOld = freePort();
		List<Process> started = new ArrayList<>();
		try {
			Process a = start(started, workA, portA, Peer.class, musicA.getPath(), "alpha");
			start(started, workOld, portOld, OldPeer.class, "" + portOld);
			start(started, workB, portB, Peer.class, musicB.getPath(), "beta", "A:" + portA, "old:" + portOld);

			// B's mix of A's song and its own: Remote > Download tracks receives A's MP3 and beat
			// graph file, and run again finds both songs here
			String b = waitFor(workB, out -> out.contains("download 2:"));
			assertTrue(b.contains("download 1: 1 songs were already here."), b);
			assertTrue(b.contains("download 2: 2 songs were already here."), b);
			List<Path> got = Files.walk(workB.toPath().resolve("Downloaded")).filter(Files::isRegularFile)
					.sorted().toList();
			assertEquals(2, got.size(), got.toString());
			assertArrayEquals(Files.readAllBytes(new File(musicA, "click.mp3").toPath()),
					Files.readAllBytes(got.get(0)));
			assertArrayEquals(Files.readAllBytes(new File(musicA, "click.mp3.bpmdj1").toPath()),
					Files.readAllBytes(got.get(1)));

			// greeted: A logs the connection and holds a live conduit, B's peer A has its connection
			String outA = waitFor(workA, out -> out.contains("conduits live=1"));
			assertTrue(outA.contains("[127.0.0.1] connected"), outA);
			assertTrue(b.contains("peer A connected"), b);

			// the tag trees differed (alpha / beta) and end equal on both
			outA = waitFor(workA, out -> last(out, "tags=").startsWith("tags=alpha,beta,"));
			b = waitFor(workB, out -> last(out, "tags=").startsWith("tags=alpha,beta,"));
			assertEquals(last(outA, "tags="), last(b, "tags="));

			// the peer of another version is refused and stays disconnected
			String old = last(b, "peer old");
			assertTrue(old.contains("Wrong server version: v0.0.9"), b);
			assertTrue(old.startsWith("peer old disconnected"), b);

			// A goes down: B's connection drops, and ReconnectTask connects again once A is back
			a.destroy();
			a.waitFor();
			waitFor(workB, out -> last(out, "peer A").startsWith("peer A disconnected"));
			start(started, workA, portA, Peer.class, musicA.getPath(), "alpha");
			b = waitFor(workB, out -> last(out, "peer A").startsWith("peer A connected"));
			assertFalse(b.contains("Uncaught exception"), b);
		} finally {
			for (Process p : started)
				p.destroyForcibly().waitFor();
		}
	}

	/**
	 * Main on the music folder with a tag of its own; each NAME:PORT argument is a peer added and
	 * connected as RemoteSettingsDialog.save does. Prints the tags, the peers and the conduits (as
	 * RemotesDialog lists them) when they change. With peers it shows the window and downloads a
	 * mix of the peer's song and its own through Remote > Download tracks, twice.
	 */
	static class Peer {
		public static void main(String[] args) throws Exception {
			boolean window = args.length > 2;
			Main.main(window ? new String[] { args[0] } : new String[] { "--daemon", args[0] });
			while (window && (MainWindow.instance == null || MainWindow.instance.getScene() == null))
				Thread.sleep(100);
			LockHelper.releaseSharedLock();
			new StringIndex(TaggedRecord.manager).findOrCreate(args[1]);
			LockHelper.startTiming();
			// what AppState.startPlayback's recording mode starts, as the window's start does
			if (!window)
				ConnectionManager.INSTANCE.start();
			List<Source> peers = new ArrayList<>();
			for (int i = 2; i < args.length; i++) {
				Source s = new Source("127.0.0.1", args[i].split(":")[0]);
				s.port = Integer.parseInt(args[i].split(":")[1]);
				ConnectionManager.INSTANCE.scheduler2.addSource(s);
				s.connect();
				peers.add(s);
			}
			if (!peers.isEmpty())
				new Thread(() -> download()).start();
			String last = "";
			while (true) {
				StringBuilder state = new StringBuilder("tags=");
				TreeSet<String> tags = new TreeSet<>();
				LockTiming.acquireTimed();
				// as TagController lists them
				for (Item it : (Iterable<Item>) (Iterable<?>) TaggedRecord.manager.getPrimaryIndex())
					tags.add(it.getLabel().toString());
				for (String tag : tags)
					state.append(tag).append(',');
				state.append(" root=").append(TaggedRecord.manager.walker.rootHash());
				int live = 0;
				for (Object c : Conduit.registry.getPrimaryIndex())
					if (((Conduit) c).connection != null)
						live++;
				LockTiming.releaseTimed();
				state.append("\nconduits live=").append(live);
				for (Source s : peers)
					state.append("\npeer ").append(s.name).append(s.hasOwner() ? " connected " : " disconnected ")
							.append(s.history.dump().replace('\n', '|'));
				if (!state.toString().equals(last))
					System.out.println(last = state.toString());
				Thread.sleep(300);
			}
		}

		/**
		 * The peer's click.mp3 and the own song appended to a new mix (the song picker's action), then
		 * Remote > Download tracks and its OK, twice; prints each summary.
		 */
		static void download() {
			try {
				int[] groups = { -1, -1 };
				while (groups[0] < 0 || groups[1] < 0) {
					Thread.sleep(300);
					LockTiming.acquireTimed();
					for (Track t : Track.all()) {
						FlaggedItem item = t.toString().endsWith(".mp3.bpmdj1")
								? EditorContext.primary.cueIndex.findFirst(t) : null;
						if (item != null)
							groups[t.hasTarget() ? 0 : 1] = item.getPosition();
					}
					LockTiming.releaseTimed();
				}
				// the peer has answered what it knows of its song
				RemoteEntryInfo info = EntryRegistry.getOrCreateGroup(groups[0]).findBestCluster();
				while (!info.analyzed)
					Thread.sleep(100);
				Platform.runLater(() -> {
					// Mix > New mix, as MainWindow.createNewMix starts it
					AppContext.mixController.setSession(Song.createNew());
					for (int group : groups)
						AppendPrependAction.appendOrPrepend(true, EntryRegistry.getOrCreateGroup(group));
				});
				for (int run = 1; run <= 2; run++) {
					CompletableFuture<DownloadDialog> dialog = new CompletableFuture<>();
					Platform.runLater(() -> {
						dialog.complete(new DownloadDialog(MainWindow.instance));
						dialog.join().onOkClicked();
					});
					String summary = "";
					while (!summary.contains("were")) {
						Thread.sleep(100);
						for (Node n : dialog.get().getChildren())
							if (n instanceof Label && ((Label) n).getText().contains("were"))
								summary = ((Label) n).getText();
					}
					System.out.println("download " + run + ": " + summary.trim().replace('\n', '|'));
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/** A peer of another version: greets every connection with "v0.0.9". */
	static class OldPeer extends Server {
		public static void main(String[] args) throws Exception {
			OldPeer peer = new OldPeer();
			peer.registerClass(EmptyMessage.class, 3);
			peer.registerClass(NamedTimestamp.class, 24);
			TreeSyncer.registerTypes(peer, 100);
			Server.portSetting.setValue(Integer.parseInt(args[0]));
			Thread.sleep(Long.MAX_VALUE);
		}

		@Override
		protected Connection createConnection(SocketChannel client) {
			Connection c = super.createConnection(client);
			NamedTimestamp hello = new NamedTimestamp();
			hello.setName("v0.0.9");
			hello.setTimestamp(1);
			c.send(hello);
			return c;
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static Process start(List<Process> started, File work, int port, Class<?> main, String... args)
			throws Exception {
		work.mkdirs();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Dbpmdj.port=" + port,
				"-cp", MixFixture.classPath(), main.getName()));
		command.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(work, "run.log")));
		Process p = pb.start();
		started.add(p);
		return p;
	}

	/** Waits up to 60 s for the work folder's log to meet the condition, and returns it. */
	private static String waitFor(File work, Predicate<String> condition) throws Exception {
		String out = "";
		for (int i = 0; i < 600; i++) {
			out = new String(Files.readAllBytes(new File(work, "run.log").toPath()));
			if (condition.test(out))
				return out;
			Thread.sleep(100);
		}
		assertTrue(false, "timed out:\n" + out);
		return out;
	}

	/** The last line starting with the prefix, or "". */
	private static String last(String out, String prefix) {
		String found = "";
		for (String line : out.split("\n"))
			if (line.startsWith(prefix))
				found = line;
		return found;
	}
}
