package org.elrotra.bpmdj.mixedit.application;

/**
 * Progress of the command-line batch jobs (such as the audio format check), printed on the Console.
 */
public class Reporter {
	public static final Reporter progress = new Reporter();

	public void message(String text) {
		Console.out.println(text);
	}

	public void reportCount(int count) {
		Console.out.println(count);
	}
}
