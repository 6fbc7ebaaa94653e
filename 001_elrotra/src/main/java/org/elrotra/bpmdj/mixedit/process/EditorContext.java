/*
 * Holds nine lookup objects (track index, analysis cache, node resolver, cue locator and others),
 * each built over a static manager, table or registry. initialize fills the two static slots; the
 * shown analysis code reads only secondary, so initialize must run before any of it. Any
 * constructor call builds a full set on its own, which is how scheduleMissing gets a private
 * context.
 */
package org.elrotra.bpmdj.mixedit.process;

import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.events.AnalysisCache;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.process.analysis.TrackIndex;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.playback.CueIndex;
import org.elrotra.bpmdj.mixedit.playback.CueLocator;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.NodeResolver;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.analysis.AnalysisRunner;
import org.elrotra.cache.ObjectTags;
import org.elrotra.index.Item;
import org.elrotra.index.Manager;
import org.elrotra.index.StringIndex;
import org.elrotra.index.TreeDiffer;
import org.elrotra.index.TreeNode;
import org.elrotra.lock.LockTiming;

/**
 * A context, primary or secondary, that holds the indices and caches used by
 * the editor
 */
public class EditorContext {
    /**
     * Null until initialize runs.
     */
    public static EditorContext primary;
    public static EditorContext secondary;
    
    public Manager manager;
    public TrackIndex trackIndex;
    public AnalysisCache cache;
    public NodeResolver nodeResolver;
    public CueLocator cueLocator;
    public StringIndex stringIndex;
    public TreeDiffer treeDiffer;
    public CueIndex cueIndex;
    public AnalysisRunner analysisRunner;
    
    public EditorContext() {
        // All nine members are built between acquireTimed and releaseTimed, so the pair wraps the
        // whole construction.
        LockTiming.acquireTimed();
        // Every context passes the same static objects to these constructors, so two contexts hold
        // separate index objects over shared sources.
        this.trackIndex = new TrackIndex(MixEditNode.editor);
        this.cache = new AnalysisCache(AnalysisResult.manager);
        this.nodeResolver = new NodeResolver(Track.manager);
        this.manager= new Manager(ObjectTags.manager);
        this.cueLocator = new CueLocator(BeatgraphTrack.table);
        this.stringIndex = new StringIndex(Item.manager);
        this.treeDiffer = new TreeDiffer(TreeNode.registry);
        this.cueIndex = new CueIndex(FlaggedItem.registry);
        this.analysisRunner = new AnalysisRunner(Mp3Token.manager);
        LockTiming.releaseTimed();
    }

    /**
     * A second call replaces both contexts with fresh objects.
     */
    public static void initialize() {    
        primary = new EditorContext();
        secondary = new EditorContext();
    }
}
