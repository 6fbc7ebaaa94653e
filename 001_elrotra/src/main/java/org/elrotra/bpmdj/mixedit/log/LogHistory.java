/*
 * Keeps the last 1000 log lines and passes each new one to the Dispatcher's subscribers. The
 * helpers format a string from S and call append, and snapshot gives a new Subscriber the retained
 * lines as its starting history.
 */
package org.elrotra.bpmdj.mixedit.log;

import java.io.File;
import java.util.LinkedList;

import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.events.Dispatcher;
import org.elrotra.events.Subscriber;

public class LogHistory extends Dispatcher{
	final int maxLines = 1000;
	LinkedList recentLines = new LinkedList();

	public synchronized Subscriber snapshot() {
		Subscriber subscriber = new Subscriber(this);
		// Holds the same lock as append, so no line is added or dispatched while the backlog is
		// offered.
		subscriber.offerAll(recentLines);
		return subscriber;
	}

	public synchronized void append(String string) {
		recentLines.addLast(string);
		while (recentLines.size()> maxLines) recentLines.removeFirst();
		// Calls the superclass directly, since dispatch below calls append and would recurse
		// without end.
		super.dispatch(string);
	}

	public void logId3(File fn) {
		append(String.format(S.log_id3, fn));
	}

	public void logBackground(File fn) {
		append(String.format(S.log_bg, fn));
	}

	public void logAnalysisSuccess(Track r) {
		// Uses only the file name, while the File-taking helpers pass the File itself.
		append(String.format(S.log_anal_success, r.getFile().getName()));
	}

	public void logAnalysisFailure(Track r) {
		append(String.format(S.log_anal_failure, r.getFile().getName()));
	}

	public void logFsStart(File f) {
		append(String.format(S.log_fs_start, f));
	}

	public void logFsDone(int countFiles) {
		append(String.format(S.log_fs_done, countFiles));
	}

	public void logTagStart() {
		append(S.log_tag_start);
	}

	public void logTagStop() {
		append(S.log_tag_stop);
	}

	public void logNnn(String next) {
		append(String.format(S.log_nnn, next));
	}

	public void logDbCheck(String msg) {
		append(String.format(S.log_db_check, msg));
	}

	public void logNnUpgrade(boolean begin) {
		append(begin?S.log_nn_upgrade:S.log_nn_upgrade_finished);
	}

	public void logMp3Upgradable(String msg) {
		append(String.format(S.log_mp3_upgradable, msg));
	}

	public void logMp3UpgradeTriggerDone(int countUpdated) {
		append(String.format(S.log_mp3_upgrade_trigger_done, countUpdated));
	}

	public void logUpgradingSessions() {
		append(S.log_upgrading_sessions);
	}

	public void logUpgradingTransitions() {
		append(S.log_upgrading_transitions);
	}

	public void logMix(String msg) {
		append(String.format(S.log_mix, msg));
	}

	public void logZip(String msg) {
		append(String.format(S.log_zip, msg));
	}

	@Override
	public void dispatch(Object o) {
		// Sends outside dispatches through append so they are kept too; a non-String argument
		// throws ClassCastException.
		append((String)o);
	}


}
