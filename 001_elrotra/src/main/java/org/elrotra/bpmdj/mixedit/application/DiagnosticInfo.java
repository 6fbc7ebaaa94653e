package org.elrotra.bpmdj.mixedit.application;

import java.util.function.Supplier;

/**
 * The lines an error report starts with. Main fills both at start-up; runtimeInfo is evaluated
 * only when a report is made, when JavaFX may have started.
 */
public class DiagnosticInfo {
	public static String systemInfo;
	public static Supplier<String> runtimeInfo;
}
