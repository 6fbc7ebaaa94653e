/*
 * Links one source file to a temporary file that holds its analysis profile. The constructor
 * records the source's modification time and creates an empty temp file. save writes
 * AnalysisCache.computeProfile's ints into it, and load maps them back into data.samples, so load
 * only gives samples after save has run. isStale reports when the source's time no longer matches
 * the recorded one.
 */
package org.elrotra.bpmdj.mixedit.render;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import org.elrotra.bpmdj.mixedit.analysis3.AudioData;

class AnalysisEntry {

    File source;
    long lastModified;
    String path;

    AnalysisEntry(File source) throws IOException{
        this.source = source;
        lastModified = source.lastModified();
        path = File.createTempFile("smooth", ".lmh").getAbsolutePath();
    }

    final void delete2(){
        new File(path).delete();
    }

    void save(AudioData data) throws IOException {
        int[] profile = AnalysisCache.computeProfile(data);
        FileOutputStream fileOut = new FileOutputStream(path);
        BufferedOutputStream buffered = new BufferedOutputStream(fileOut);
        DataOutputStream out = new DataOutputStream(buffered);
        for(int i : profile)
          out.writeInt(i);
        out.close();
    }

    boolean isStale(){
       return source.lastModified() != lastModified;
    }

    void load(AudioData data) throws IOException {
        long length = new File(path).length();
        FileInputStream stream = new FileInputStream(path);
        // The mapping stays valid after the stream is closed on the next line. asIntBuffer reads
        // the ints in the default big-endian order, which is the order DataOutputStream wrote
        // them.
        MappedByteBuffer buffer = stream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);
        stream.close();
        data.samples = buffer.asIntBuffer().slice();
    }
}
