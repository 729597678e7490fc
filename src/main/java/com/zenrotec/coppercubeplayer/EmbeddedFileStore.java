/*
 * Loads and plays sounds stored inside one asset container. getOrCreateSound registers an entry by
 * name, loadSound copies its bytes from the container into a numbered cache file and loads that
 * file into either a MediaPlayer or the shared SoundPool, and playSound starts it and records a
 * SoundInstance. The list of playing instances is shared by stopAll and setPaused, and playSound
 * returns null for an entry that is not loaded yet.
 */
package com.zenrotec.coppercubeplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class EmbeddedFileStore {	

	
	private ArrayList soundEntries = new ArrayList();
	private ArrayList playingSounds = new ArrayList();
	/**
	 * At most 10 streams play at once through this pool, on the music stream, with sample-rate
	 * quality 0.
	 */
	private SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

	/**
	 * Incremented before each cache file is written, so names run ccbsound1.tmpsnd,
	 * ccbsound2.tmpsnd and so on for this store.
	 */
	private int cacheCounter = 0;
	
	
	private File writeCacheFile(byte[] data)
	{
		File f  = null;
		
		try
		{
			cacheCounter++;
			File cacheDir = CopperCubePlayerActivity.instance.getExternalCacheDir();
			f = new File(cacheDir, "ccbsound" +cacheCounter + ".tmpsnd");
			
			// createNewFile returns false when the file already exists, so the old file is deleted
			// and recreated before being written.
			if (!f.createNewFile())
			{
				f.delete();
				f.createNewFile();
			}
			try (FileOutputStream output = new FileOutputStream(f))
			{
				output.write(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			System.out.println("Error caching sound cache file " + e);
		}		
			
		return f;
	}
	
	/**
	 * Linear search by exact, case-sensitive name; returns the first match or null.
	 */
	private EmbeddedFile findSound(String filename)
	{
		for (int i=0; i<soundEntries.size(); ++i)
		{
			EmbeddedFile ef = (EmbeddedFile) soundEntries.get(i);
			if (ef.name.equals(filename))
				return ef;
		}		
		
		return null;
	}
	
	public final SoundInstance playSound(EmbeddedFile entry, boolean looping, float volume)
	{
		// Null is returned for a missing or unloaded entry and when SoundPool cannot start a
		// stream.
		if (entry == null)
			return null;
		
		if (!entry.loaded)
			return null;
		
		// a volume of exactly 1.0 is lowered slightly
		if (FloatUtils.approxEquals(volume, 1.0f))
			volume = 0.99f;
		
		// drop instances of the same entry from the list of playing sounds when they share its
		// MediaPlayer; each SoundPool stream stays listed, so that stopAll and setPaused reach it

		for (int i=0; i<playingSounds.size(); ++i)
		{
			SoundInstance instance = (SoundInstance) playingSounds.get(i);
			if (instance.entry == entry && entry.player != null)
			{
				playingSounds.remove(i);
				--i;
				continue;
			}
		}
		
		// create sound instance
		
		SoundInstance instance = new SoundInstance();
		instance.entry = entry;
		
		if (entry.player != null)
		{
			entry.player.setLooping(looping);
			entry.player.setVolume(volume, volume);
			entry.player.start();
			playingSounds.add(instance);
		}
		else
		{
			// Priority 1, loop count -1 (repeat until stopped) or 0 (play once), and normal rate
			// 1.0; a stream id of 0 means the play failed.
			int streamId = soundPool.play(entry.soundId, volume, volume, 1, looping ? -1 : 0, 1.0f);
			if (streamId == 0)
			{
				return null;
			}
			
			if (streamId != 0)
			{
				instance.streamId = streamId;
				playingSounds.add(instance);
			}
		}
		
		return instance;
	}
	
	public final EmbeddedFile loadSound(EmbeddedFile entry)
	{
		// load from file container if not yet done
		
		if (entry.file == null)
		{
			try
			{
				DataInputStream is = new DataInputStream(CopperCubePlayerActivity.instance.getAssets().open(Settings.defaultFileName));
				// offset bytes are skipped and exactly size bytes are read, so offset and size
				// must lie inside the container.
				is.skip(entry.offset);
				byte[] data = new byte[entry.size];
				is.readFully(data, 0, entry.size);
				is.close();				
				entry.file = writeCacheFile(data);
			}
			catch (Exception e)
			{
				System.out.println("Could not open sound file container");
			}
		}
		
		// load file
		
		FileInputStream fileInputStream = null;		
		FileDescriptor fileDescriptor = null;
		if (entry.file != null)
		{
			try {
				fileInputStream = new FileInputStream(entry.file);
				fileDescriptor = fileInputStream.getFD();
			} catch (Exception e) {
				System.out.println("Could not open sound cache file " + e);
			}		
		}
		
		// load
		
		if (fileDescriptor != null)
		{			
			try
			{			
				int lastIndex = entry.name.lastIndexOf('.');
				boolean isMusicFileFormat = false;
				if (lastIndex != -1)
				{
					String suffix = entry.name.substring(lastIndex+1);
					isMusicFileFormat = suffix.equalsIgnoreCase("ogg") || suffix.equalsIgnoreCase("mp3");
				}
				
				// large files, and medium sized ogg and mp3 files, are played with MediaPlayer instead of SoundPool
				boolean useAudioManager =  entry.size > 1000 * 100 || (isMusicFileFormat && entry.size > 1000 * 50); 
						
				// Example: a 60000-byte music.ogg goes to MediaPlayer because it is over 50000 and
				// ogg, while a 60000-byte hit.wav stays under 100000 and goes to SoundPool.
				if (useAudioManager)
				{
					entry.player = MediaPlayer.create(CopperCubePlayerActivity.instance, Uri.fromFile(entry.file));
					entry.loaded = true;
				}
				else
				{
					entry.soundId = soundPool.load(fileDescriptor, 0, entry.size, 1);
					entry.loaded = true;
				}
			}
			catch (Exception e)
			{
				System.out.println("Could not load sound" + entry.name + " e:" + e);
			}
			
			if (fileInputStream != null)
			{
				try {
					fileInputStream.close();
				} catch (Exception e) {
				}				
			}
			
			if (entry.loaded)
			{
				System.out.println("Loaded sound " + entry.name + " id:" +entry.soundId);
			}
		}
		else
		{
			// Null tells the caller the cache file could not be opened; an entry whose load threw
			// is still returned with loaded false.
			entry = null;
		}
		
		return entry;
	}
	
	public final EmbeddedFile getOrCreateSound(String filename)
	{
		// A null or empty name gives null; otherwise the existing entry with that name, or a new
		// unloaded one appended to the list, is returned.
		if (filename == null || filename.equals(""))
			return null;
		
		EmbeddedFile entry = findSound(filename);
		if (entry == null)
		{
			entry = new EmbeddedFile();
			entry.name = filename;
			
			EmbeddedFile existing = findSound(entry.name);
			if (existing != null)
			{
				System.out.println("ERROR! Cannot add the sound multiple times: " + entry.name);
			}
			
			soundEntries.add(entry);
		}
		
		return entry;
	}
		
	public final void stopAll()
	{
		// stop all sounds playing
		
		for (int i=0; i<playingSounds.size(); ++i)
		{
			SoundInstance instance = (SoundInstance) playingSounds.get(i);
			if (instance.entry != null)
			{
				if (instance.entry.player != null)
				{
					instance.entry.player.stop();
					// a stopped MediaPlayer starts again only once it is prepared again
					try {
						instance.entry.player.prepare();
					} catch (Exception e) {
					}
				}
				else
					soundPool.stop(instance.streamId);
			}					
		}
		
		// Cleared after stopping, so a later setPaused no longer reaches these instances.
		playingSounds.clear();
	}
	
	
	/**
	 * A null instance or entry is ignored, and the entry's MediaPlayer is used instead of the
	 * SoundPool stream when it has one.
	 */
	final void setInstanceVolume(SoundInstance instance, float volume)
	{
		if (instance == null)
			return;
		
		if (instance.entry == null)
			return;
		
		if (instance.entry.player != null)
		{
			instance.entry.player.setVolume(volume, volume);
		}
		else
		{
			if (soundPool != null)
				soundPool.setVolume(instance.streamId, volume, volume); 
		}
	}
	
	/**
	 * True pauses and false resumes every tracked instance; pausing drops a MediaPlayer instance
	 * that has finished, so resuming does not play it again.
	 */
	public final void setPaused(boolean value)
	{
		for (int i=0; i<playingSounds.size(); ++i)
		{
			SoundInstance instance = (SoundInstance) playingSounds.get(i);
			if (instance.entry != null)
			{
				if (instance.entry.player != null)
				{
					if (value)
					{
						if (!instance.entry.player.isPlaying())
						{
							// remove(i--) steps the index back so the element shifted into slot i
							// is not skipped.
							playingSounds.remove(i--);
							continue;
						}
						instance.entry.player.pause();
					}
					else
					{
						instance.entry.player.start();
					}
				}
				else
				{
					if (value)
						soundPool.pause(instance.streamId);
					else
						soundPool.resume(instance.streamId);
				}
			}					
		}
	}

}
