/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, which no registry serves.
 * The speaker is the phone's device: here nothing sounds.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
