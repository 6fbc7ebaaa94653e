/*
 * Writes or removes the Vorbis comment tag of an Ogg file and reports each change to a registered
 * modification listener. Both write and delete go through update, which warns the listener first,
 * lets the base class carry out the write or delete, reports the change, and then signals the end
 * of the operation whatever happened. The Path-based writeTag rewrites the tag in place under an
 * exclusive file lock, and the Path-based deleteTag reuses it with a new empty tag. The
 * RandomAccessFile overloads hand the work to a shared OggVorbisTagWriter together with a second
 * file.
 */
package org.jaudiotagger.audio.ogg;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.ModifyVetoException;
import org.jaudiotagger.audio.generic.AudioFileModificationListener;
import org.jaudiotagger.audio.generic.AudioFileWriter2;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

/**
 * Write xiph comment data to oggs
 */
public class OggFileWriter extends AudioFileWriter2
{
    public static Logger logger = Logger.getLogger("org.jaudiotagger.audio.ogg");
    private final OggVorbisTagWriter tagWriter = new OggVorbisTagWriter();
    /**
     * Kept here as well as in the base class so update can call the listener directly; it is set
     * only through the override below.
     */
    private AudioFileModificationListener modificationListener;

    @Override
    public void setAudioFileModificationListener(AudioFileModificationListener listener)
    {
        super.setAudioFileModificationListener(listener);
        modificationListener = listener;
    }

    private AudioFileModificationListener getModificationListener()
    {
        return modificationListener;
    }

    /**
     * Write the tag to the file, deleting the tag if it is empty
     * 
     * @param audioFile
     * @throws CannotWriteException
     */
    public void write(AudioFile audioFile) throws CannotWriteException
    {
        try
        {
            // An empty tag is taken as a request to delete the tag rather than write an empty one.
            update(audioFile, audioFile.getTag().isEmpty());
        }
        catch (CannotReadException e)
        {
            throw new CannotWriteException(e);
        }
    }
    
    public void delete(AudioFile audioFile) throws CannotReadException, CannotWriteException
    {
        update(audioFile, true);
    }

    private void update(AudioFile audioFile, boolean delete) throws CannotReadException, CannotWriteException
    {
        AudioFileModificationListener listener = getModificationListener();
        try
        {
            if (listener != null)
            {
                // A ModifyVetoException thrown here stops the operation before the file is touched
                // and comes out as CannotWriteException.
                listener.fileWillBeModified(audioFile, delete);
            }
            if (delete)
                super.delete(audioFile);
            else
                super.write(audioFile);

            if (listener != null)
            {
                // Reached only when the base write or delete returned normally; a failure skips
                // this call but still reaches the finally block.
                listener.fileModified(audioFile, audioFile.getFile());
            }
        }
        catch (ModifyVetoException e)
        {
            throw new CannotWriteException(e);
        }
        finally
        {
            if (listener != null)
            {
                // Runs on success, veto and failure alike, so the listener can always close out
                // the operation.
                listener.fileOperationFinished(audioFile.getFile());
            }
        }
    }
    
    protected void writeTag(Tag tag, Path file) throws CannotWriteException
    {
        // Resources close in reverse order, so the lock is released before the file is closed.
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw");
             FileLock lock = raf.getChannel().tryLock())
        {
            // tryLock returns null when another program holds an overlapping lock; if this JVM
            // already holds one, it throws OverlappingFileLockException, which is caught below.
            if (lock == null)
                throw new CannotWriteException("Ogg file is locked: " + file);
            tagWriter.writeInPlace(tag, raf);
        }
        catch (IOException | CannotReadException | OverlappingFileLockException ex)
        {
            throw new CannotWriteException("Could not update Ogg tag in " + file, ex);
        }
    }

    protected void deleteTag(Tag tag, Path file) throws CannotWriteException
    {
        // Deleting means overwriting the existing comments in place with a new empty tag; the tag
        // passed in is ignored.
        writeTag(VorbisCommentTag.createNewTag(), file);
    }
    
    /**
     * Write the tag to the RandomAccessFile
     * 
     * @param af
     * @param tag
     * @param raf
     * @param tempRaf
     * @throws CannotReadException
     * @throws CannotWriteException
     * @throws IOException
     */
    protected void writeTag(AudioFile af, Tag tag, RandomAccessFile raf, RandomAccessFile tempRaf) throws CannotReadException, CannotWriteException, IOException
    {
    	tagWriter.write(tag, raf, tempRaf);
    }
    
    @Override
    public void deleteTag(Tag tag, RandomAccessFile raf, RandomAccessFile tempRaf) throws CannotReadException, CannotWriteException, IOException
    {
        tagWriter.delete(raf, tempRaf);
    }
}
