/*
 * Record for one embedded sound: offset and size locate its bytes, and soundId stays -1 unless
 * SoundPool loads it.
 */
package com.zenrotec.coppercubeplayer;

import android.media.MediaPlayer;

import java.io.File;

public final class EmbeddedFile {
	
	public File file = null;
	public MediaPlayer player;
	public String name;
	public boolean loaded = false;
	public boolean cached = false;
	public int soundId = -1;
	public int offset = 0;
	public int size = 0;

}
