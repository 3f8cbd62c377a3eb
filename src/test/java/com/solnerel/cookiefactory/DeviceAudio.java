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

	@Implementation
	protected static int getPrimaryOutputFrameCount() {
		return 256;
	}
}
