package com.dalbenor.emulib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

// AudioThread pulls mono 16-bit samples from the core and plays them through an AudioTrack.
// A rate of 0 means no audio: no track is opened and the thread never starts. It starts paused;
// pause(false) lets it play.
final class AudioThread extends Thread {

	private final AudioTrack track;
	private final short[] samples;
	private volatile boolean paused;
	private volatile boolean running;

	// Fills samples with up to size samples and returns how many it wrote, 0 when none are ready.
	private native int jniPlayAudio(short[] samples, int size);

	AudioThread(int rate) {
		super("AudioThread");
		paused = true;
		running = rate > 0;
		if (running) {
			// At least 0.1 s of sound fits in the track's buffer.
			int bytes = Math.max(AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), rate / 5);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STREAM);
			samples = new short[bytes / 2];
			start();
		} else {
			track = null;
			samples = null;
		}
	}

	@Override
	public final void run() {
		while (running) {
			int count = paused ? 0 : jniPlayAudio(samples, samples.length);
			if (count > 0) {
				track.write(samples, 0, count);
			} else {
				try {
					sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public final void pause(boolean pause) {
		paused = pause;
		if (running) {
			if (pause) {
				track.pause();
			} else {
				track.play();
			}
		}
	}

	public final void shutdown() {
		if (running) {
			running = false;
			// Stopping the track ends a write that waits for room.
			track.stop();
			try {
				join(1000);
			} catch (InterruptedException e) {
			}
			track.release();
		}
	}
}
