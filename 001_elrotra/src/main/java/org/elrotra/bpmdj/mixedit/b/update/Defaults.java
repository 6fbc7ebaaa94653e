/*
 * Holds one shared MixSegmentCodec instance and registers it with a given TypeRegistry.
 */
package org.elrotra.bpmdj.mixedit.b.update;

import org.elrotra.cache2.TypeRegistry;

public class Defaults {
	
	public final static MixSegmentCodec defaultOptions = new MixSegmentCodec();
	
	public static void applyDefaults(TypeRegistry registry){
		registry.register(defaultOptions);
	}

	
}
