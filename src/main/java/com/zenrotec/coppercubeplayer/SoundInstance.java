/*
 * Pairs an embedded sound file with the stream id it plays on.
 */
package com.zenrotec.coppercubeplayer;

/**
 * One playing sound: its entry and the SoundPool stream it plays on.
 */
public final class SoundInstance {
	public EmbeddedFile entry;
	public int streamId;
}
