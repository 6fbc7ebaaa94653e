package org.jaudiotagger.audio.monkey;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader2;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.Tag;

/** Reads Monkey's Audio (.ape) files: the header and the trailing APE tag. */
public class MonkeyFileReader extends AudioFileReader2
{
    @Override
    protected GenericAudioHeader getEncodingInfo(Path path) throws CannotReadException, IOException
    {
        return new MonkeyInfoReader().read(path);
    }

    @Override
    protected Tag getTag(Path path) throws CannotReadException, IOException
    {
        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r"))
        {
            // The search starts past the "MAC " signature, so the trailing tag never covers it.
            MonkeyTagLocation tagLocation = MonkeyTagHelper.locateStartingTag(raf);
            long audioStart = tagLocation == null ? 0 : tagLocation.getRemovalEnd();
            return new MonkeyTagReader().readTrailing(raf, audioStart + 1, false);
        }
    }
}
