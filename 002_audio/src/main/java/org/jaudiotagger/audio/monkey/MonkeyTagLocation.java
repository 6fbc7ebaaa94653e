package org.jaudiotagger.audio.monkey;

/** Where a tag at the start of a Monkey's Audio file lies. */
final class MonkeyTagLocation
{
    private final long removalEnd;

    MonkeyTagLocation(long removalEnd)
    {
        this.removalEnd = removalEnd;
    }

    /** The offset just after the tag, where the audio header starts. */
    long getRemovalEnd()
    {
        return removalEnd;
    }
}
