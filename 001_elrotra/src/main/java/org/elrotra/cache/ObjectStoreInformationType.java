/*
 * Descriptor named "ObjectStoreInformation" with number 2, whose apply walks an encoded record. It
 * releases the pages at int fields 1 and 2, then the page referenced by each element of the tag-3
 * and tag-4 lists.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public final class ObjectStoreInformationType extends TypeDescriptor {
    public ObjectStoreInformationType() {
        super("ObjectStoreInformation", 2);
    }

    @Override
    public void apply(CacheEngine engine, BufferReader reader) {
        engine.releasePage(reader.readIntField(1));
        engine.releasePage(reader.readIntField(2));
        int count = reader.readFixedField(3);
        while (count-- > 0) {
            // readDelta gives the position to resume from. After collectRef has read the element,
            // setPosition moves there, so the next element starts at the right place however much
            // collectRef consumed.
            long position = reader.readDelta();
            PageRecord2.collectRef(engine, reader);
            reader.setPosition(position);
        }
        int nameCount = reader.readFixedField(4);
        while (nameCount-- > 0) {
            long position = reader.readDelta();
            NamedRecord.collectRef(engine, reader);
            reader.setPosition(position);
        }
    }
}
