package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.base.refs.ReferenceCollector;
import org.elrotra.base.store.RecordType;
import org.elrotra.base.wire.FieldReader;

public final class CueTokenType extends RecordType{
    public CueTokenType(){
        super("CueTokenBase", 20);
    }

    @Override
    public void apply(ReferenceCollector collector, FieldReader reader)
    {
        // Fields 1 and 5 are collected as references; changing their meaning in writeTo breaks
        // this.
        collector.add(reader.readInt(1));
        collector.add(reader.readInt(5));
    }
}
