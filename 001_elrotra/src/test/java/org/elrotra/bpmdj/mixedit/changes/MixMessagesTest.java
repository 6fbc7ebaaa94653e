package org.elrotra.bpmdj.mixedit.changes;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MixMessagesTest {

  static byte[] bytes(a.a.a.a.a_2 message) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    message.a(out);
    assertEquals(out.size(), message.b(), "computed size matches the bytes written");
    return out.toByteArray();
  }

  static TimeSeries series(int... values) {
    TimeSeriesBuilder b = TimeSeries.newBuilder();
    for (int v : values) b.addTime(v).addXValue(v * 2).addYValue(-v);
    return b.build();
  }

  static SongMarker2 marker(long gid, int start) {
    return SongMarker2.newBuilder().setSongGid1(gid).setSongGid2(-gid).setSongGid3(3).setSongGid4(Long.MAX_VALUE)
        .setSamplesPerMeasure(88200).setStartSamples(start).setBend(0.25).build();
  }

  @Test
  void songMessageRoundTripsWithSegmentsCandidatesAndTransitions() throws IOException {
    MixTransition segment = MixTransition.newBuilder().setSongGid1(1).setSongGid2(-2).setSongGid3(1L << 40)
        .setSongGid4(4).setSamplesPerMeasure(88200).setBeforeStartSamples(-500).setAfterStartSamples(1000)
        .setTransitionDurationMeasures(16.5f).setLastSeenMp3("Ünïcode/track.mp3")
        .setEnvelopes(PlaylistMessage.newBuilder().setVersion(2).setPad(series(1, 300)).build())
        .addEq(0.5f).addEq(-1.25f).addCue(SpeedSample.newBuilder().setAtSample(44100).setSpeedBehind(1.02).build())
        .addCue(SpeedSample.newBuilder().setAtSample(-1).setSpeedInFront(0.98).build())
        .setTransitionEnvelope(series(7, -8, 9)).setSplit(true).setPartials(false).setPriority(3.5)
        .setColorTableIdx(5).setReplayGain(-6.5f).build();
    TransitionMessage cellar = TransitionMessage.newBuilder().setStart(marker(11, 0)).setEnd(marker(12, 2048))
        .setGain(8f).setCount(3).setLooped(true).setMuted(true).setListener(series(4)).setRatio(-0.75).build();
    SongMessage song = SongMessage.builder().setTitle("Friday mix").setDj("dj").setLengthMinutes(74)
        .setCreatedAt(1700000000000L).setUpdatedAt(1700000999000L).addSegment(segment).addSegment(segment)
        .addCandidate(SongGidMessage.newBuilder().setSongGid1(9).setSongGid2(8).setSongGid3(7).setSongGid4(-6).build())
        .addCellarEntry(cellar).setManualBpm(128.5f).setCueStrength(0.0).setTimeStretcher(1)
        .setDescriptionTags("house,deep").build();

    byte[] written = bytes(song);
    SongMessage parsed = SongMessage.parseFrom(written);
    assertEquals(song.toString(), parsed.toString());
    assertEquals(2, parsed.getSegments().size());
    MixTransition s = (MixTransition) parsed.getSegments().elementAt(1);
    assertEquals("Ünïcode/track.mp3", s.getLastSeenMp3());
    assertEquals(-500, s.getBeforeStartSamples());
    assertEquals(Arrays.asList(0.5f, -1.25f), s.getEq());
    assertEquals(2, s.getCues().size());
    assertEquals(300, s.getEnvelopes().getPad().getTimes().elementAt(1));
    assertEquals(Arrays.asList(-7, 8, -9), s.getTransitionEnvelope().getYValues());
    TransitionMessage t = (TransitionMessage) parsed.getCellar().elementAt(0);
    assertEquals(2048, t.getAfter().getStartSamples());
    assertTrue(t.isPartials());
    assertEquals(-0.75, t.getPriority());
    assertTrue(parsed.hasCueStrengthSet(), "an optional field set to zero stays set");
    assertArrayEquals(written, bytes(parsed));

    // a field this version doesn't know (number 30: a varint, then a string) is skipped
    byte[] extended = Arrays.copyOf(written, written.length + 6);
    System.arraycopy(new byte[] {(byte) 0xF0, 1, 5, (byte) 0xF2, 1, 0}, 0, extended, written.length, 6);
    assertEquals(song.toString(), SongMessage.parseFrom(extended).toString());
  }

  @Test
  void songMessageLackingARequiredFieldIsRefused() {
    a.a.a.a.e built = assertThrows(a.a.a.a.e.class,
        () -> SongMessage.builder().setLengthMinutes(60).setUpdatedAt(2).build());
    assertTrue(built.getMessage().contains("created_at:false"), built.getMessage());
    // on disk: length 60 and created-at 1, no updated-at
    a.a.a.a.e parsed = assertThrows(a.a.a.a.e.class,
        () -> SongMessage.parseFrom(new byte[] {0x18, 60, 0x20, 1}));
    assertTrue(parsed.getMessage().contains("length_minutes:true created_at:true updated_at_time:false"));
    assertThrows(IOException.class, () -> SongMessage.parseFrom(new byte[] {0x18, 60, 0x0A, 9, 'x'}),
        "a string running past the end of the data");
  }

  @Test
  void playlistMessageRoundTripsItsSeries() throws IOException {
    PlaylistMessage playlist = PlaylistMessage.newBuilder().setVersion(0).setFilterType(series(Integer.MIN_VALUE, 0, 127, 128))
        .setPad(series()).setVolumes(series(-1, 70000)).build();
    a.a.a.a.a.a_2 in = new a.a.a.a.a.a_2(bytes(playlist), a.a.a.a.a.a.a_2.a());
    PlaylistMessageBuilder b = PlaylistMessage.newBuilder();
    while (PlaylistMessage.mergeField(in, b, PlaylistMessage.readTag(in))) {
    }
    PlaylistMessage parsed = b.build();
    assertEquals(playlist.toString(), parsed.toString());
    assertTrue(parsed.hasVersionField());
    assertEquals(Arrays.asList(Integer.MIN_VALUE, 0, 127, 128), parsed.getFilterType().getTimes());
    assertEquals(Arrays.asList(1, -70000), parsed.getVolumes().getYValues());
    assertTrue(parsed.getPad().getXValues().isEmpty());
  }
}
