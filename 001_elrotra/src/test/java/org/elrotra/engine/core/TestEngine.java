package org.elrotra.engine.core;

import java.nio.file.Path;

import org.elrotra.cache.BlockRecord;
import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.TypeRegistry;

/** The smallest engine: its state record is a BlockRecord whose field 1 refers to the root. */
public class TestEngine extends CacheEngine {
	public BlockRecord state;
	boolean running;

	public static TestEngine open(Path dir) {
		TestEngine e = new TestEngine();
		e.open(dir.toString() + "/");
		return e;
	}

	@Override
	protected ManagedRecord createState(TypeRegistry bindings) {
		return state = new BlockRecord();
	}

	@Override
	protected void setRunning(boolean b) {
		running = b;
	}
}
