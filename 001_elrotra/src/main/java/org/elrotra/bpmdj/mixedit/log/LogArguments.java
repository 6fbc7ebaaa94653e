/*
 * Holds a log kind code with one to three arguments; each constructor sizes args to exactly its
 * argument count, so args.length tells how many were given.
 */
package org.elrotra.bpmdj.mixedit.log;

public class LogArguments {

	public final int kind;
	public Object args[];

	public LogArguments(int kind, Object arg0) {
		this.kind = kind;
		this.args = new Object[1];
		args[0] = arg0;
	}

	public LogArguments(int kind, Object arg0, Object arg1) {
		this.kind = kind;
		this.args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;

	}

	public LogArguments(int kind, Object arg0, Object arg1, Object arg2) {
		this.kind = kind;
		this.args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
	}

}
