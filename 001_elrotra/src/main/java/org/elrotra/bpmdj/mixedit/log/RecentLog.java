/*
 * Keeps the ten newest lines, each prefixed with local hour and minute, and notifies observers on
 * every append.
 */
package org.elrotra.bpmdj.mixedit.log;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.Iterator;

import org.elrotra.events.Observable2;

public class RecentLog extends Observable2{

	Deque lines = new ArrayDeque();
	public synchronized void append(String line) {
		Calendar cal = Calendar.getInstance();
		// At 9:05 the prefix is "09:05 - ".
		String out = String.format("%02d:%02d - ", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		lines.addLast(out+line);
		while (lines.size() > 10) lines.removeFirst();
		notifyChanged();
	}

	public synchronized String dump() {
		StringBuilder sb = null;
		for (Iterator<String> it = lines.iterator(); it.hasNext();){
			if (sb == null){
				sb = new StringBuilder(it.next());
			}else{
				sb.append("\n");
				sb.append(it.next());
			}
		}
		// Empty gives null, not an empty string; otherwise lines are joined by newlines with none
		// trailing.
		if (sb == null) return null;
		return sb.toString();
	}

	public synchronized void clear() {
		lines.clear();
	}

}
