package org.elrotra.bpmdj.mixedit.gui;

/**
 * The command-line mode (--cmd, --daemon): the console shows the log and the network events. A
 * daemon also listens for remote connections.
 */
public class CommandLine {
	final NetworkLog log;

	/**
	 * Called first thing at start-up, before the options are read.
	 */
	public static void prepare() {
		NetworkLog.printBanner();
	}

	public CommandLine(boolean daemonized) {
		log = new NetworkLog(daemonized);
	}
}
