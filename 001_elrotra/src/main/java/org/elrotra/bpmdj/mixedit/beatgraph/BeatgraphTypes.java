/*
 * Creates one shared instance of each record type descriptor and registers them with a
 * TypeRegistry. getHeader in BeatgraphToken and TagSearchSettings returns these same static
 * instances, so a record's header and its registered descriptor are the same object.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.TypeRegistry;

public class BeatgraphTypes {

    /**
     * Each field is static final, so these descriptors are created once, when this class is first
     * initialized.
     */
    public static final AnalysisTokenType sortKeyType = new AnalysisTokenType();
    public static final BeatgraphTokenBase beatgraphTokenBase = new BeatgraphTokenBase();
    public static final CueType cueType = new CueType();
    public static final TrackType trackType = new TrackType();
    public static final CueTokenType elementType = new CueTokenType();
    public static final DirectoryType layoutType = new DirectoryType();
    public static final FileTokenType gridType = new FileTokenType();
    public static final BundleType bundleType = new BundleType();
    public static final PathType pathType = new PathType();
    public static final MixSessionType phraseType = new MixSessionType();
    public static final MixSongBaseType filterType = new MixSongBaseType();
    public static final MixTransitionSerializer pageType = new MixTransitionSerializer();
    public static final Mp3TokenType selectionType = new Mp3TokenType();
    public static final NnVectorBaseType markerType = new NnVectorBaseType();
    public static final TagSearchSettingsBase tagSearchSettingsBase = new TagSearchSettingsBase();

    /**
     * Registers all fifteen descriptors once each, in declaration order. A descriptor added above
     * but not listed here stays unregistered.
     */
    public static void registerAll(TypeRegistry registry) {
        registry.register(sortKeyType);
        registry.register(beatgraphTokenBase);
        registry.register(cueType);
        registry.register(trackType);
        registry.register(elementType);
        registry.register(layoutType);
        registry.register(gridType);
        registry.register(bundleType);
        registry.register(pathType);
        registry.register(phraseType);
        registry.register(filterType);
        registry.register(pageType);
        registry.register(selectionType);
        registry.register(markerType);
        registry.register(tagSearchSettingsBase);
    }
}
