/*
 * Console sink wiring two scheduled pumps, each on its own Subscriber: text lines from the
 * application logger and network connection events. If asked, the constructor first registers
 * message types, starts the connection manager listening and prints its local address. A shutdown
 * hook runs the text pump once more on exit.
 */
package org.elrotra.bpmdj.mixedit.gui;

import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.conduit.ConnectionManager;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Scheduler;
import org.elrotra.events.Subscriber;

/**
 * Prints text lines and network events to the console.
 */
public class NetworkLog {

	Subscriber textSubscriber,eventSubscriber;
	private final ScheduledTask textPump = new TextPump(this);
	public final ScheduledTask eventPump = new EventPump(this);

	public NetworkLog(boolean startListeningIntermediately) {
		Scheduler.defaultScheduler.newTimer();
		if (startListeningIntermediately){
			ConnectionManager.INSTANCE.registerMessageTypes();
			ConnectionManager.INSTANCE.startListening();
			log(String.format(" [net] listening on %s", ConnectionManager.INSTANCE.getLocalAddress()));
		}
		// The field is set before the pump is published, because TextPump.execute polls this
		// field.
		textSubscriber = Services.logger.snapshot();
		textSubscriber.publish(textPump);
		// the lines the pump has not printed yet when the program exits are printed on the way out
		Runtime.getRuntime().addShutdownHook(new Thread(textPump::execute));
		eventSubscriber = new Subscriber(ConnectionManager.errorReporter);
		eventSubscriber.publish(eventPump);
	}

	/**
	 * Strips one trailing ".bpmdj1", then one trailing ".mp3", and keeps only the last 120
	 * characters after "...". For example, "a.mp3.bpmdj1" becomes "a", and a 130-character name
	 * drops its first 10.
	 */
	public static String shortName(String name){
		int maxlen = 120;
		String pre= "";
		if (name.endsWith(".bpmdj1")){
			name = name.substring(0,name.length()-".bpmdj1".length());
		}
		if (name.endsWith(".mp3")){
			name = name.substring(0,name.length()-".mp3".length());
		}
		int extra = name.length()-maxlen;
		if (extra > 0){
			return pre+"..." + name.substring(extra);
		}else{
			return pre+name;
		}
	}
	
	static void log(String line) {
		// Null or empty lines are dropped silently.
		if (line == null || line.length() ==0) { return; }
		System.out.println(line);
	}
	
	public static void printBanner(){
		log("BpmDj v4.9.1\n"+
				"(c) 2000-2018 Sam Mercer - all rights reserved\n"+
				"------------------------------------------------------------");
	}
}
