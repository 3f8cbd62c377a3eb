package com.solnerel.cookiefactory;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The device's audio output: Robolectric's AudioSystem has no output buffer size, which
 * AudioManager.getProperty(PROPERTY_OUTPUT_FRAMES_PER_BUFFER) reads.
 */
@Implements(AudioSystem.class)
public class DeviceAudio extends ShadowAudioSystem {

	/** The output buffer size in frames; 0 when the device reports none. */
	static int frames;

	@Implementation
	protected static int getPrimaryOutputFrameCount() {
		return frames;
	}
}
