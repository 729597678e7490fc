package com.zenrotec.coppercubeplayer;

/**
 * Plain field bag. Booleans default to false and references to null until set.
 */
public final class ObjectDescriptor {
   public String fileName;
   public String name;
   public String type;
   public String scriptName;
   public boolean enabled;
   public boolean hasShadow = false;
   public boolean hasLight = false;
   public String materialName;
   public String textureName;
   public boolean hasCollision = false;
   public Texture texture;
}
