/*
 * Holds an immutable transition record: required before and after song markers and a duration in
 * measures, plus an optional type, split flag, partials flag, envelope and priority, each with its
 * own presence flag. A ConfigBuilder supplies the values under its own field names, and the
 * constructor rejects a builder unless start, end and gain were set. b gives the serialized size,
 * a writes each field under its tag number, and readField parses one tagged field into a builder.
 */
package org.elrotra.bpmdj.mixedit.changes;

import a.a.a.a.c_2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Serialized transition between the song before and the song after.
 */
public final class TransitionMessage extends a.a.a.a.a_2 {
 private final  SongMarker2 before;
 
 public  SongMarker2 getBefore() {
  return before;
 }
 
 private final  SongMarker2 after;
 
 public  SongMarker2 getAfter() {
  return after;
 }
 
 private final  float transitionDurationMeasures;
 
 public  float getTransitionDurationMeasures() {
  return transitionDurationMeasures;
 }
 
 private final  int transitionType;
 /**
  * Each optional value has a presence flag, but only the priority flag is exposed; the others only
  * drive toString, the size and the writing.
  */
 private final  boolean hasTransitionType;
 
 public  int getTransitionType() {
  return transitionType;
 }
 
 private final  boolean split;
 private final  boolean hasSplit;
 
 public  boolean isSplit() {
  return split;
 }
 
 private final  boolean partials;
 private final  boolean hasPartials;
 
 public  boolean isPartials() {
  return partials;
 }
 
 private final  TimeSeries transitionEnvelope;
 private final  boolean hasEnvelope;
 
 public  TimeSeries getTransitionEnvelope() {
  return transitionEnvelope;
 }
 
 private final  double priority;
 private final  boolean hasPriority;
 
 public  double getPriority() {
  return priority;
 }
 
 /**
  * Lets Transition.loadFromMessage fall back to its default volume when no priority was stored.
  */
 public boolean hasPriorityValue() {
  return hasPriority;
 }

 public static ConfigBuilder newBuilder() {
  return new ConfigBuilder();
 }

 /**
  * One shared registry is passed to every nested reader that readField creates.
  */
 private static  a.a.a.a.a.a.b extensionRegistry = a.a.a.a.a.a.a_2.a();

 TransitionMessage (ConfigBuilder builder) {
  // Only before, after and duration are required; a builder missing any of them throws with a
  // message telling which were present, for example before:true after:false
  // transitionDurationMeasures:true.
  if (builder.hasStart && builder.hasEnd && builder.hasGain) {
   before = builder.start;
   after = builder.end;
   transitionDurationMeasures = builder.gain;
   // The builder's names differ: count is the type, looped is split, muted is partials, listener
   // is the envelope and ratio is the priority.
   transitionType = builder.count;
   hasTransitionType = builder.hasCount;
   split = builder.looped;
   hasSplit = builder.hasLooped;
   partials = builder.muted;
   hasPartials = builder.hasMuted;
   transitionEnvelope = builder.listener;
   hasEnvelope = builder.hasListener;
   priority = builder.ratio;
   hasPriority = builder.hasRatio;
  } else {
   throw new a.a.a.a.e("Not all required fields were included (false = not included in message), "
    + " before:" + builder.hasStart
    + " after:" + builder.hasEnd
    + " transitionDurationMeasures:" + builder.hasGain + ""); 
  }
 }

 /**
 * Gives a textual representation of the message
 */
 @Override
 public String toString() {
  // Required fields always appear, and optional ones appear only when their presence flag is set.
  String sep = "   ";
  String result = "" + this.getClass().getName() + "(";
  result += "before = " + before + sep;
  result += "after = " + after + sep;
  result += "transitionDurationMeasures = " + transitionDurationMeasures + sep;
  if (hasTransitionType) {
   result += "transitionType = " + transitionType + sep;
  }
  if (hasSplit) {
   result += "split = " + split + sep;
  }
  if (hasPartials) {
   result += "partials = " + partials + sep;
  }
  if (hasEnvelope) {
   result += "transitionEnvelope = " + transitionEnvelope + sep;
  }
  if (hasPriority) {
   result += "priority = " + priority + sep;
  }
  result += ")";
  return result;
 }

 /**
  * Returns the serialized size of this message.
  */
 @Override
 public int b() {
  // Sums the tagged size of each scalar that gets written plus the nested parts, so it must stay
  // in step with the write method.
  int result = 0;
  result += c_2.a(3, transitionDurationMeasures);
  if (hasTransitionType) {
   result += c_2.a(4, transitionType);
  }
  if (hasSplit) {
   result += c_2.a(5, split);
  }
  if (hasPartials) {
   result += c_2.a(8, partials);
  }
  if (hasPriority) {
   result += c_2.a(7, priority);
  }
  result += serializedPartSize();
  return result;
 }

 private int serializedPartSize() {
  int result = 0;
  // Each nested message counts its own size under its tag, and the envelope counts only when
  // present, as in writing.
  result += c_2.b(1/*before*/, before.b());
  result += c_2.b(2/*after*/, after.b());
  if (hasEnvelope) {
   result += c_2.b(6/*transitionEnvelope*/, transitionEnvelope.b());
  }
  return result;
 }

 /**
  * Writes this message to the given output
  * @param output the stream to write this object to
  */
 @Override
 public void a(a.a.a.a.c.a_2 output) throws UnsupportedEncodingException {
  // Fields are written as before, after, duration, type, split, partials, envelope, priority, so
  // partials (tag 8) comes before tags 6 and 7; each nested message is written as its tag and size
  // followed by its own content.
  output.b(1/*before*/, before.b());
  before.a(output);
  output.b(2/*after*/, after.b());
  after.a(output);
  output.a(3/*transitionDurationMeasures*/, transitionDurationMeasures);
  if (hasTransitionType) {
   output.a(4/*transitionType*/, transitionType);
  }
  if (hasSplit) {
   output.a(5/*split*/, split);
  }
  if (hasPartials) {
   output.a(8/*partials*/, partials);
  }
  if (hasEnvelope) {
   output.b(6/*transitionEnvelope*/, transitionEnvelope.b());
   transitionEnvelope.a(output);
  }
  if (hasPriority) {
   output.a(7/*priority*/, priority);
  }
 }

 static int readInt(a.a.a.a.a.a_2 in) throws IOException {
  return in.a();
 }

 /**
  * Returns true after handling tags 1 to 8 and false for any other tag, which ends the caller's
  * loop; setters run only for tags that appear.
  */
 static boolean readField(a.a.a.a.a.a_2 input, final ConfigBuilder builder, int tag) throws IOException {
  switch(tag) {
   case 1 /*before*/: {
    // Parses every raw value under tag 1; each one is built into a marker and passed to setStart
    // in turn.
    Vector rawValues = input.g(1/*before*/);
    for (int i = 0; i < rawValues.size(); i++) {
     byte[] bytes = (byte[]) rawValues.elementAt(i);
     {
      SongMarkerBuilder subBuilder = SongMarker2.newBuilder();
      a.a.a.a.a.a_2 sub = new a.a.a.a.a.a_2(bytes, extensionRegistry);
      // Keeps reading fields from the nested bytes until SongMarker2.readField returns false.
      for (boolean hasNext = true; hasNext; hasNext = SongMarker2.readField(sub, subBuilder, readInt(sub))){}
      bytes = null;
      sub = null;
      builder.setStart(subBuilder.build());
     }
    }
   }
   break;
   case 2 /*after*/: {
    Vector rawValues = input.g(2/*after*/);
    for (int i = 0; i < rawValues.size(); i++) {
     byte[] bytes = (byte[]) rawValues.elementAt(i);
     {
      SongMarkerBuilder subBuilder = SongMarker2.newBuilder();
      a.a.a.a.a.a_2 sub = new a.a.a.a.a.a_2(bytes, extensionRegistry);
      for (boolean hasNext = true; hasNext; hasNext = SongMarker2.readField(sub, subBuilder, readInt(sub))){}
      bytes = null;
      sub = null;
      builder.setEnd(subBuilder.build());
     }
    }
   }
   break;
   case 3 /*transitionDurationMeasures*/: {
    builder.setGain(input.e(3/*transitionDurationMeasures*/));
   }
   break;
   case 4 /*transitionType*/: {
    builder.setCount(input.a(4/*transitionType*/));
   }
   break;
   case 5 /*split*/: {
    builder.setLooped(input.c(5/*split*/));
   }
   break;
   case 8 /*partials*/: {
    builder.setMuted(input.c(8/*partials*/));
   }
   break;
   case 6 /*transitionEnvelope*/: {
    Vector rawValues = input.g(6/*transitionEnvelope*/);
    for (int i = 0; i < rawValues.size(); i++) {
     byte[] bytes = (byte[]) rawValues.elementAt(i);
     {
      TimeSeriesBuilder subBuilder = TimeSeries.newBuilder();
      a.a.a.a.a.a_2 sub = new a.a.a.a.a.a_2(bytes, extensionRegistry);
      // The envelope is parsed by TimeSeries.parseUnknownField in the same loop pattern.
      for (boolean hasNext = true; hasNext; hasNext = TimeSeries.parseUnknownField(sub, subBuilder, readInt(sub))){}
      bytes = null;
      sub = null;
      builder.setListener(subBuilder.build());
     }
    }
   }
   break;
   case 7 /*priority*/: {
    builder.setRatio(input.d(7/*priority*/));
   }
   break;
    default: return false;
  }
  return true;
 }
}
