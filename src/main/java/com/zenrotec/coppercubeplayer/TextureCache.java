/*
 * Name-keyed list of Texture objects: getOrCreateTexture returns the texture already listed under
 * a name or creates, names and appends a new one.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class TextureCache {
	
	private ArrayList textures = new ArrayList();
	
	public final Texture findTexture(String filename)
	{
		for (int i=0; i<textures.size(); ++i)
		{
			Texture t = (Texture) textures.get(i);
			if (t.name.equals(filename))
				return t;
		}		
		
		return null;
	}
	
	public final Texture getOrCreateTexture(String filename)
	{
		// A null or empty name yields null and adds nothing; lookups compare names exactly and
		// case-sensitively.
		if (filename == null || filename.equals(""))
			return null;
		
		Texture t = findTexture(filename);
		if (t == null)
		{
			t = new Texture();
			t.name = filename;
			
			Texture existing = findTexture(t.name);			
			if (existing != null)
			{
				System.out.println("ERROR! Cannot add the texture multiple times: " + t.name);
			}
			
			textures.add(t);
		}
		
		return t;
	}

}
