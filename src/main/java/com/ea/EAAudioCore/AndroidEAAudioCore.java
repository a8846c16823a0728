/*
 * Opens one streaming 16-bit PCM AudioTrack and hands its rate, channel count and buffer size to
 * the engine, and Shutdown undoes both. The single static track makes each call do nothing when
 * repeated. A second Startup without a Shutdown in between returns at once, and so does a Shutdown
 * before any Startup.
 */
package com.ea.EAAudioCore;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The audio output the engine plays through: a streaming AudioTrack on the music stream at the
 * device's output rate.
 */
public class AndroidEAAudioCore
{
	private static final int DEFAULT_SAMPLE_RATE = 44100;

	private static AudioTrack mAudioTrack = null;

	private static native void NativeStartup(int sampleRate, int channels, int bufferSizeInBytes);
	private static native void NativeShutdown();

	public static void Startup(Activity activity, int channels)
	{
		if (mAudioTrack != null) return;

		// A device that reports no output rate gets the common 44.1 kHz.
		int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		if (sampleRate <= 0) sampleRate = DEFAULT_SAMPLE_RATE;
		// Only 1 picks mono. A count of 2, or any other count, gets stereo, while NativeStartup
		// still receives the count that was passed in.
		int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.play();

		NativeStartup(sampleRate, channels, bufferSize);
	}

	public static void Shutdown()
	{
		if (mAudioTrack == null) return;

		NativeShutdown();
		mAudioTrack.stop();
		mAudioTrack.release();
		mAudioTrack = null;
	}
}
