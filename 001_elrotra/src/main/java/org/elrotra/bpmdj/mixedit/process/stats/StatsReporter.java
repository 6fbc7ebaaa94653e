/*
 * Logs diagnostic counts: tag reference consistency, analysis result coverage, file counts by
 * type, and a list of tracks not yet usable. Each report walks global indexes, mostly inside a
 * LockTiming timed region. Counters kept in fields are never reset, so a second call on the same
 * instance adds to the earlier totals. reportUnusableTracks runs reportUsableTracks, which runs
 * countFiles, before its own listing.
 */
package org.elrotra.bpmdj.mixedit.process.stats;

import java.util.TreeMap;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.bpmdj.mixedit.process.analysis.MixEditor;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache.ObjectTags;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.Manager;
import org.elrotra.index.TreeNode;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;

public class StatsReporter {
    /**
     * These are filled by countFiles, where empty means File.length() is 0, which Java also
     * returns for a missing file.
     */
    int emptyMp3Files;
    int mp3Files;
    int emptyBeatgraphFiles;
    int beatgraphFiles;
    int otherFiles;
    /**
     * These are filled by reportUsableTracks and split by whether the flagged item's element has a
     * target.
     */
    private int analyzedUsableTracks;
    private int unanalyzedUsableTracks;
    /**
     * These are filled by reportNnVectorStats: valid analysis results versus all others.
     */
    int normalNnVectors;
    int emptyNnVectors;

    public void reportTagConsistency() {
        LockTiming.acquireTimed();
        int total = 0;
        // Counts how many change sets share each primary node; a node used by three sets maps to
        // 3.
        TreeMap<TreeNode, Integer> sets = new TreeMap<TreeNode, Integer>();
        for(ChangeSet set: (Iterable<ChangeSet>) (Iterable<?>) ObjectTags.manager.getPrimaryIndex()) {
            total++;
            // an empty primary set is stored as null and stands for the shared empty node
            TreeNode node = set.primaryNode();
            Integer i = sets.get(node);
            i = (i == null) ? 0 : i;
            sets.put(node, i + 1);
        }
        log("tagged objects: " + total);

        for(TreeNode node: (Iterable<TreeNode>) (Iterable<?>) TreeNode.registry.getPrimaryIndex()) {
            if (!sets.containsKey(node))
                continue;
            int targetSets = sets.get(node);
            // A counted node's set count must equal depth + flags3. With 3 sets, depth 2 and
            // flags3 1 pass, while flags3 0 logs "3!=2/0 refs"; registered nodes that no set uses
            // are skipped above.
            if (targetSets != node.depth + node.flags3) {
                log("refcount: " + node +" " + targetSets + "!=" + node.depth + "/" + node.flags3 + " refs");
            }
        }

        // check if each track has tags
        Manager m= new Manager(ObjectTags.manager);
        // A Manager over the tag manager looks up each track, and tracks with no change set are
        // logged.
        for(BeatgraphTrack entry: (Iterable<BeatgraphTrack>) (Iterable<?>) BeatgraphTrack.table.getPrimaryIndex()) {
            if (m.find(entry) == null)
                log("song id " + entry.index +" has no tags");
        }
        LockTiming.releaseTimed();
    }

    /**
     * Collects the kinds of valid and invalid results and buckets each result by how many cue
     * entries share its kind. It then classifies every flagged item's position against those two
     * kind sets.
     */
    public void reportNnVectorStats() {
        // do the analysis
        TreeSet<Integer> withNormalVectors = new TreeSet<Integer>();
        TreeSet<Integer> withEmptyVectors = new TreeSet<Integer>();
        LockTiming.acquireTimed();
        EditorContext input = new EditorContext();

        int singleUsable = 0;
        int noUsable = 0;
        int multipleUsable = 0;
        for(AnalysisResult result: (Iterable<AnalysisResult>) (Iterable<?>) AnalysisResult.manager.getPrimaryIndex()) {
            if (result.isValid()) {
                normalNnVectors++;
                withNormalVectors.add(result.getKind());
            } else {
                emptyNnVectors++;
                withEmptyVectors.add(result.getKind());
            }
            int usable = input.cueIndex.findAll(result.getKind()).size();
            if (usable == 0)
                noUsable++;
            else if (usable == 1)
                singleUsable++;
            else if (usable > 1)
                multipleUsable++;
        }

        // list which files have normal nnvectors
        int haveEmptyNnVector = 0;
        int haveEmptyNnVector_all = 0;
        int haveNormalNnVector = 0;
        int haveNormalNnVector_all = 0;
        int dontHaveNnVector = 0;
        int dontHaveNnVector_all = 0;

        // Tracks with a target are counted in the _all counters, which are printed in parentheses.
        // An item's vector is the one whose kind is the item's span (position), as findAll above.
        for(FlaggedItem item: (Iterable<FlaggedItem>) (Iterable<?>) FlaggedItem.registry.getPrimaryIndex()) {
            int key = item.getPosition();
            // Normal is tested before empty, so a position present in both sets counts as normal.
            if(!item.getElement().hasTarget()) {
                if (withNormalVectors.contains(key)) {
                    haveNormalNnVector ++;
                } else  if (withEmptyVectors.contains(key)) {
                    haveEmptyNnVector ++;
                } else {
                    dontHaveNnVector ++;
                }
            } else {
                if (withNormalVectors.contains(key)) {
                    haveNormalNnVector_all ++;
                } else  if (withEmptyVectors.contains(key)) {
                    haveEmptyNnVector_all ++;
                } else {
                    dontHaveNnVector_all ++;
                }
            }
        }

        LockTiming.releaseTimed();

        log("normal nnvectors: " + normalNnVectors);
        log("empty nnvectors: " + emptyNnVectors);
        log("nn vectors without usable song: " + noUsable);
        log("nn vectors with usable song: " + singleUsable);
        log("nn vectors with multiple usable songs: " + multipleUsable);

        // Each line prints the no-target count first and the with-target count in parentheses.
        String stats = " (" + haveNormalNnVector_all + ")";
        String stats2 = " (" + haveEmptyNnVector_all + ")";
        String stats3 = " (" + dontHaveNnVector_all + ")";

        log("usable songs without nnvector: " + dontHaveNnVector + stats3);
        log("usable songs with empty nnvector: " + haveEmptyNnVector +  stats2);
        log("usable songs with normal nnvector: " + haveNormalNnVector + stats);
    }

    /**
     * Runs countFiles first, then logs "usable tracks: without target (with target)".
     */
    private void reportUsableTracks() {
        LockTiming.acquireTimed();
        countFiles();
        for(FlaggedItem i: (Iterable<FlaggedItem>) (Iterable<?>) FlaggedItem.registry.getPrimaryIndex()) {
            if (i.getElement().hasTarget())
                analyzedUsableTracks++;
            else
                unanalyzedUsableTracks++;
        }
        LockTiming.releaseTimed();
        log("usable tracks: " + unanalyzedUsableTracks+" (" + analyzedUsableTracks + ")");
    }

    /**
     * Runs with the shared lock released and restarts timing at the end. Usable ids are each
     * flagged item's beat plus the index of the track findMp3Of returns when that is not null. A
     * track outside these ids and without a target is listed only if none of the checks below
     * counts and skips it.
     */
    public void reportUnusableTracks(boolean doRefresh) {
        LockHelper.releaseSharedLock();
        EditorContext input = new EditorContext();
        reportUsableTracks();
        TreeSet<Integer> usableIds = new TreeSet<Integer>();
        for(FlaggedItem i: (Iterable<FlaggedItem>) (Iterable<?>) FlaggedItem.registry.getPrimaryIndex()) {
            // we can use either the primary, or secondary Id
            Track track = i.getElement();
            Track i2  = input.nodeResolver.findMp3Of(track);
            if (i2 != null) usableIds.add(i2.index);
            usableIds.add(i.getBeat());
        }

        int doNotAnalyze = 0;
        int bgNotExists = 0;
        int mp3NotExists = 0;
        int bgNotUsable = 0;
        int mp3NotUsable = 0;
        int i = 0;
        BeatComparator cmp = MixEditor.beatOrder;
        BeatKeyComparator comparator = new BeatKeyComparator(cmp);
        for(Track track: Track.all()) {
            if (usableIds.contains(track.index))
                continue;
            if (track.hasTarget())
                continue;
            // ok, this song is not yet usable
            if (track.refreshAll()) {
                // it is an mp3 file
                comparator.beatKey.setValue(track);
                // check if it exists on disk
                // if the node is in the index, but has a -1 status (failed), then don't analyze
                MixEditNode node = (MixEditNode) comparator.seekExact();
                // A track whose exact index node has position -1 is counted as do-not-analyze and
                // left off the list.
                if (node != null && node.getPosition() == -1) {
                    doNotAnalyze ++;
                    continue;
                }
                // Tracks whose own file or counterpart file is missing are counted and left off
                // the list; both files must exist for a track to be listed.
                if (!track.getFile().exists()) {
                    mp3NotExists ++;
                    continue;
                } else if (!EditorContext.secondary.nodeResolver.findBpmdjOf(track).getFile().exists()){
                    mp3NotUsable ++;
                    continue;
                }
            } else  if (!track.isBpmdjFile()) {
                // it isn't anything we index anyway
                continue;
            } else {
                // its a beatgraph file
                if (!track.getFile().exists()) {
                    bgNotExists ++;
                    continue;
                } else if (!EditorContext.secondary.nodeResolver.findMp3Of(track).getFile().exists()) {
                    bgNotUsable ++;
                    continue;
                }
            }
            // i counts listed tracks, so the header is logged only before the first one.
            if (i == 0)
                log("unusable tracks:");
            // With doRefresh, beatgraph tracks get their file's modification time set to now and
            // are refreshed, and they are marked "+" instead of ".".
            if (doRefresh && track.isBpmdjFile()) {
                log((++i) + "+ " + track);
                track.getFile().setLastModified(System.currentTimeMillis());
                track.refresh();
            } else {
                log((++i) + ". " + track);
            }
        }
        log("mp3's marked as 'do not analyze': " + doNotAnalyze);
        log("mp3's that no longer exist on disk: " + mp3NotExists);
        log("bg's that don't exist on disk: " + bgNotExists);
        log("unusable bg's because mp3 is missing: " + bgNotUsable);
        log("unusable mp3's because bg is missing: " + mp3NotUsable);
        LockHelper.startTiming();
    }

    /**
     * Sorts every track into mp3 (refreshAll true), beatgraph or other, and splits the first two
     * by zero length; each type logs "empty (non-empty)".
     */
    private void countFiles() {
        LockTiming.acquireTimed();
        for(Track track: Track.all()) {
            if (track.refreshAll()) {
                // it is an mp3 file
                if (track.getFile().length() == 0)
                    emptyMp3Files ++;
                else
                    mp3Files ++;
            } else if (track.isBpmdjFile()) {
                // it is a beatgraph file
                if (track.getFile().length() == 0)
                    emptyBeatgraphFiles ++;
                else
                    beatgraphFiles ++;
            } else {
                otherFiles ++;
            }
        }
        LockTiming.releaseTimed();
        log("mp3 files: "+emptyMp3Files+" (" + mp3Files + ")");
        log("beatgraph files: "+emptyBeatgraphFiles+" (" + beatgraphFiles + ")");
        log("other files: "+otherFiles);
    }

    private void log(String text) {
        Services.logger.append(text);
    }
}
