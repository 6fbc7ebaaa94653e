/*
 * Stand-in for outside code that can't be had here: the native side of
 * org.elrotra.bpmdj.mixedit.audio.Lame (its four JNI methods, with the signatures Lame declares).
 * It hands the encoding on to the LAME library (Debian's libmp3lame-dev). As Lame says, there is one
 * shared encoder, set up by initialize. Written from Lame.java and audio.export.EncoderBase, whose
 * mode codes are LAME's own (the channel mode 4 leaves the choice to LAME, the VBR mode 6 is LAME's
 * default VBR mode). The padding and options values have no counterpart here and are not used.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *encoder;

static void set_tag(JNIEnv *env, jstring value, void (*set)(lame_global_flags *, const char *))
{
	if (value == NULL)
		return;
	const char *text = (*env)->GetStringUTFChars(env, value, NULL);
	if (text == NULL)
		return;
	set(encoder, text);
	(*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_org_elrotra_bpmdj_mixedit_audio_Lame_initialize(JNIEnv *env, jclass cls,
		jint sampleRate, jint channels, jint padding, jint brate, jfloat scale, jint channelModeCode,
		jint vbrModeCode, jint quality, jint vbrQuality, jint vbrBitrate, jint vbrMinBitrate,
		jint options, jstring title, jstring artist, jstring album, jstring comment, jstring year)
{
	if (encoder != NULL)
		lame_close(encoder);
	encoder = lame_init();
	if (encoder == NULL)
		return;
	lame_set_in_samplerate(encoder, sampleRate);
	lame_set_num_channels(encoder, channels);
	lame_set_brate(encoder, brate);
	lame_set_scale(encoder, scale);
	if (channelModeCode >= 0 && channelModeCode < NOT_SET)
		lame_set_mode(encoder, (MPEG_mode) channelModeCode);
	lame_set_VBR(encoder, vbrModeCode == 6 ? vbr_default : (vbr_mode) vbrModeCode);
	lame_set_quality(encoder, quality);
	lame_set_VBR_q(encoder, vbrQuality);
	lame_set_VBR_mean_bitrate_kbps(encoder, vbrBitrate);
	if (vbrMinBitrate > 0)
		lame_set_VBR_min_bitrate_kbps(encoder, vbrMinBitrate);
	id3tag_init(encoder);
	set_tag(env, title, id3tag_set_title);
	set_tag(env, artist, id3tag_set_artist);
	set_tag(env, album, id3tag_set_album);
	set_tag(env, comment, id3tag_set_comment);
	set_tag(env, year, id3tag_set_year);
	if (lame_init_params(encoder) < 0) {
		lame_close(encoder);
		encoder = NULL;
	}
}

JNIEXPORT jint JNICALL Java_org_elrotra_bpmdj_mixedit_audio_Lame_encodeBufferInterleaved(JNIEnv *env,
		jclass cls, jshortArray buf, jint offset, jint length, jbyteArray mp3buf)
{
	if (encoder == NULL)
		return -1;
	jshort *pcm = (*env)->GetShortArrayElements(env, buf, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
	int written = lame_encode_buffer_interleaved(encoder, pcm + offset, length,
			(unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	(*env)->ReleaseShortArrayElements(env, buf, pcm, JNI_ABORT);
	return written;
}

JNIEXPORT jint JNICALL Java_org_elrotra_bpmdj_mixedit_audio_Lame_lameFlush(JNIEnv *env, jclass cls,
		jbyteArray mp3buf)
{
	if (encoder == NULL)
		return -1;
	jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
	int written = lame_encode_flush(encoder, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
	(*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
	return written;
}

JNIEXPORT void JNICALL Java_org_elrotra_bpmdj_mixedit_audio_Lame_lameClose(JNIEnv *env, jclass cls)
{
	if (encoder != NULL)
		lame_close(encoder);
	encoder = NULL;
}
