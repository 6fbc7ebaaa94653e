package org.elrotra.bpmdj.mixedit.application;

/**
 * Reports an exception no thread caught, together with the DiagnosticInfo of this run.
 */
public class ErrorReporter {

	public static void install() {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.err.println("Uncaught exception in thread " + thread.getName());
			e.printStackTrace();
			System.err.println(DiagnosticInfo.systemInfo);
			if (DiagnosticInfo.runtimeInfo != null) {
				System.err.println(DiagnosticInfo.runtimeInfo.get());
			}
		});
	}
}
