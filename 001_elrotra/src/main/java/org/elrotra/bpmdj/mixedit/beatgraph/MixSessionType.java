/*
 * Describes the stored session record type. apply reads the reference tags 8, 18 and 19 and the
 * attribute tag 23 from a serialized session and releases those pages through the cache engine.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.engine.core.CacheEngine;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;

public final class MixSessionType extends TypeDescriptor
{

	public MixSessionType()
	{
		super("MixSessionBase", 21);
    }


	@Override
	public void apply(CacheEngine diskController, BufferReader currentValue)
    {
		{// releasing "musicKey"
			diskController.releasePage(currentValue.readIntValue(8));
        }
		{// releasing "beginPoint"
			diskController.releasePage(currentValue.readIntValue(18));
        }
		{// releasing "endPoint"
			diskController.releasePage(currentValue.readIntValue(19));
        }
		{// releasing "attributes"
			diskController.releasePages(currentValue.readInts(23));
		}

	}

}
