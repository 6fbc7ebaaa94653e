/*
 * Creates one shared instance of each record descriptor when the class loads, and registerAll
 * hands all eleven to a registry in a fixed order. The getHeader methods of the records return
 * these same instances.
 */
package org.elrotra.cache;

import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.cache2.TypeRegistry;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;

public class Types {
    public static final BTreeRootType bTreeRootType = new BTreeRootType();
    public static final GcBlockType gcBlockType = new GcBlockType();
    public static final GcQueueType gcQueueType = new GcQueueType();
    public static final HashTreeRootType hashTreeRootType = new HashTreeRootType();
    public static final ObjectStoreInformationType objectStoreInfoType = new ObjectStoreInformationType();
    public static final ObjectTagsDescriptor objectTagsType = new ObjectTagsDescriptor();
    public static final TagDescriptor tagDescriptorType = new TagDescriptor();
    public static final TagLibRootType tagLibRootType = new TagLibRootType();
    public static final TagsType tagsType = new TagsType();
    /**
     * Slots of these kinds hold no references; the collector skips them, and a placeholder may stay
     * allocated without ever being written.
     */
    public static final TypeDescriptor placeholderType = new TypeDescriptor("Placeholder", 18) {
        @Override
        public void apply(CacheEngine engine, BufferReader reader) {
        }
    };
    /**
     * Like placeholderType, its apply has an empty body, so applying it releases no pages.
     */
    public static final TypeDescriptor ignoredType = new TypeDescriptor("Ignored", 19) {
        @Override
        public void apply(CacheEngine engine, BufferReader reader) {
        }
    };
    /**
     * Every descriptor is a static final created during class initialization, before this method
     * can run, so none is null here. Calling the method twice passes each descriptor to register a
     * second time.
     */
    public static void registerAll(TypeRegistry registry) {
        registry.register(bTreeRootType);
        registry.register(gcBlockType);
        registry.register(gcQueueType);
        registry.register(hashTreeRootType);
        registry.register(objectStoreInfoType);
        registry.register(objectTagsType);
        registry.register(tagDescriptorType);
        registry.register(tagLibRootType);
        registry.register(tagsType);
        registry.register(placeholderType);
        registry.register(ignoredType);

    }
};
