/*
 * Entry whose track is handled locally: setPosition writes the new value through
 * AudioFile.setTempo on the track's file and then refreshes the track, while createInfo builds a
 * fresh EntryInfo on every call from whether the resolved song's file exists and whether the
 * handle's audio file opens.
 */
package org.elrotra.bpmdj.mixedit.editor.entries;

import java.io.File;
import java.io.IOException;

import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;

/**
 * An entry that can be analyzed locally
 */
public class PlainEntry extends Entry
  {
  public PlainEntry(EditorContext ctx, EntryGroup group, FlaggedItem item)
    {
    super(ctx, group, item);
    }

  @Override
  public void setPosition(int newPos)
    {
    if (newPos == position) return;
    if (handle == null) return;
    File dir = handle.getFile();
    try
      {
      AudioFile.setTempo(dir, newPos);
      }
    catch (IOException ex)
      {
      // On an IOException the position is left unchanged, so a later call with the same value
      // tries the write again.
      return;
      }
    position = newPos;
    handle.refresh();
    }

  @Override
  public EntryInfo createInfo()
    {
    EntryInfo result = new EntryInfo(this);

    // we want to know whether the file exists
    if (song == null) result.fileExists = false;
    else result.fileExists = song.getFile().exists();

    // we want to know whether the file is already analyzed
    if (handle == null)
      result.analyzed = false;
    else
      {
      result.file = handle.getFile();
      AudioFile af = AudioFile.open(result.file, true);
      if (af == null)
        {
        result.file = null;
        result.analyzed = false;
        // Scale falls back to 1 and tempo stays 0 when the audio file does not open.
        result.scale = 1;
        }
      else
        {
        result.analyzed = true;
        result.tempo = af.getLength();
        result.scale = af.histogram.loudness();
        }
      }
    result.computeFlags();
    return result;
    }
  }
