package org.elrotra.bpmdj.mixedit.application;

import java.io.PrintStream;

/**
 * Where the program prints its command-line messages, such as the outcome of a mix library sync.
 */
public class Console {
	public static PrintStream out = System.out;
}
