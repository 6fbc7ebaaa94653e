/*
 * Fills public display fields (BPM text, title, album, artist, description, index) for one block
 * or for a set of blocks. Each block's group and position are looked up in the context's cue
 * index, the track's mp3 is resolved and analysed, and missing tag values fall back to names built
 * from the mp3 path by displayName and parentDirName. Both loaders hold LockTiming's timed lock
 * while reading the context, and a null argument resets every field to empty text and zero.
 */
package org.elrotra.bpmdj.mixedit.events;

import java.io.File;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.index.BlockKey;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.lock.LockTiming;

public class TrackInfo {

    /**
     * Nice track names which are a bit prettier than the proper path of the
     * song
     */
    public static String displayName(Track item) {
        if (item == null) {
            return "";
        }
        return displayName(item.toString());
    }

    /**
     * Strips a trailing ".bpmdj1", then drops the last four characters (the length of ".mp3") when
     * there are that many, then keeps only the text after the last separator; e.g.
     * "/music/a/song.mp3.bpmdj1" becomes "/music/a/song.mp3", then "/music/a/song", then "song".
     * An empty path stays empty.
     */
    public static String displayName(String path) {
        if (path.endsWith(".bpmdj1")) {
            path = path.substring(0,path.length()-".bpmdj1".length());
        }
        
        /* displayname meant for mp3 files. Strip this */
        int start = 0;
        int end = path.length();

        int split = end - ".mp3".length();

        if (split >= 0) {
            path = path.substring(start, split);
        }

        /* do we have any directories */
        int leafStart = path.lastIndexOf(File.separator);

        if (leafStart >= 0) {
            path = path.substring(leafStart + 1, path.length());
        }

        return path;
    }

    /**
     * Returns the parent directory name of an arbitrary file. The file may very
     * well not exist.
     */
    public static String parentDirName(Track item) {
        if (item == null) {
            return "";
        }
        return parentDirName(item.toString());
    }

    /**
     * Returns up to the last two directory names before the file name, or null when there is no
     * separator or nothing lies before it; with "/" as separator, "/music/rock/song.mp3" gives
     * "music/rock", "rock/song.mp3" gives "rock", and both "/song.mp3" and "song.mp3" give null.
     */
    public static String parentDirName(String itemName) {
        int parentSplit = itemName.lastIndexOf(File.separator);
        if (parentSplit < 0) {
            return null;
        }

        int start = 0;

        if (parentSplit > 0) {
            start = 1 + itemName.lastIndexOf(File.separator, parentSplit - 1);
        }

        /* we can substract 1 to favor including the start path separator */
        if (start > 1) {
            // Moves the start back past one more separator so the result spans two levels: for
            // "/music/rock/song.mp3" start goes from 7 to 1.
            start = 1 + itemName.lastIndexOf(File.separator, start - 2);
        }

        // Catches an empty directory name, as in "/song.mp3" where both values are 0.
        if (parentSplit == start) {
            return null;
        }

        return itemName.substring(start, parentSplit);
    }

    public String bpmText, title, album, artist;
    public String description;
    public int index;

    /**
     * Loads the fields for one block; if the cue index has no entry for its group and position,
     * the fields keep whatever an earlier load left.
     */
    public void loadFromItem(EditorContext ctx, BlockKey it) {
        if (it == null) {
            reset();
            return;
        } else {
            LockTiming.acquireTimed();
            // A row is keyed by its beat graph (the group) and its song's file (the position).
            FlaggedItem decorator = ctx.cueIndex.find(it.group, it.position);

            if (decorator != null) {
                Track item = decorator.getElement();

                /* set the index of the track */
                index = it.group;

                /* set the bpm */
                bpmText = NumberFormatter.formatBpm(decorator.getBpm()) + " BPM";

                /* calculate the path to the link file, if present */
                description = item == null ? "" : item.toString();

                /* set the approximate path as well */
                Track beatLink = item == null ? null : ctx.nodeResolver.findMp3Of(item);

                // Overwrites the track path stored just above, so description ends up as the
                // resolved mp3's path, or empty when none was found.
                description = beatLink == null ? "" : beatLink.toString();

                /* set the ID3 tag info */
                Mp3Token aux = ctx.analysisRunner.analyze(beatLink);

                /* clear tag info left over from a previously loaded track */
                title = null;
                album = null;
                artist = null;

                if (aux != null) {
                    title = aux.getPath();
                    if (title != null && title.length() == 0) {
                        title = null;
                    }

                    album = aux.getLabel();
                    if (album != null && album.length() == 0) {
                        album = null;
                    }

                    artist = album;
                }

                // With no mp3 found, description is empty, so title becomes "" and parentDirName
                // leaves album null.
                if (title == null) {
                    title = displayName(description);
                }

                if (album == null) {
                    album = parentDirName(description);
                }
                
                // The conduit prefix is added only after title and album are derived, so it never
                // reaches those fallbacks.
                Conduit c = item == null ? null : item.getTarget();
                if (c != null) {
                    description = "[" + c.toString() + "] " + description;
                }
            }
            LockTiming.releaseTimed();
        }
    }

    public void reset() {
        bpmText = "";
        title = "";
        album = "";
        artist = "";
        description = "";
        index = 0;
    }

    /**
     * Merges every block in the ring: BPMs, titles and albums go into TreeSets, so duplicates
     * collapse and values come out sorted before being joined with "/"; description gets one line
     * per found block, with any conduit appended in brackets rather than prefixed. index is the
     * first block's group, and blocks missing from the cue index add nothing.
     */
    public void loadFromSelection(EditorContext ctx, Ring blocks) {
        if (blocks == null) {
            reset();
            return;
        }
        index = blocks.first().group;
        LockTiming.acquireTimed();
        description = "";
        Set<String> bpms = new TreeSet<String>(),
                titles = new TreeSet<String>(),
                albums = new TreeSet<String>(),
                artists = new TreeSet<String>();

        for (BlockKey it : blocks.nodes) {
            /* gather the bpm info */
            FlaggedItem decorator = ctx.cueIndex.find(it.group, it.position);

            if (decorator != null) {
                Track item = decorator.getElement();

                String bpm = NumberFormatter.formatBpm(decorator.getBpm());
                bpms.add(bpm);

                /* calculate the approximate path as well */
                Track beatLink = item == null ? null : ctx.nodeResolver.findMp3Of(item);

                String itemName = beatLink == null ? "" : beatLink.toString();

                Conduit c = item == null ? null : item.getTarget();

                if (!Objects.equals(description, "")) {
                    description += "\n";
                }
                if (c != null) {
                    description += itemName + " [" + c.toString() + "]";
                } else {
                    description += itemName;
                }

                /* set the ID3 tag info */
                Mp3Token aux = ctx.analysisRunner.analyze(beatLink);

                String title = aux == null ? null : aux.getPath();
                if (title != null && title.length() == 0) {
                    title = null;
                }

                if (title == null) {
                    title = displayName(itemName);
                }

                if (title != null) {
                    titles.add(title);
                }

                String album = aux == null ? null : aux.getLabel();
                if (album != null && album.length() == 0) {
                    album = null;
                }

                // Assigns the field, not a local, so artist ends up as the label of the last found
                // block, or null if that block had none.
                artist = album;

                if (album == null) {
                    album = parentDirName(itemName);
                }

                if (album != null) {
                    albums.add(album);
                }
            }

        }

        bpmText = NumberFormatter.join(bpms, "/", " BPM");
        title = NumberFormatter.join(titles, "/", null);
        album = NumberFormatter.join(albums, "/", null);
        LockTiming.releaseTimed();
    }
}
