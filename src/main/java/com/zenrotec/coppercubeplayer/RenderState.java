/*
 * Material settings for drawing a mesh part: a type code, up to two textures, and flags for
 * lighting, depth writes and enabling. A new state has type 0 and no textures, with lighting and
 * depth writes off, and is enabled.
 */
package com.zenrotec.coppercubeplayer;

public final class RenderState {
    // Members
    public int type;
    public Texture texture;
    public Texture secondTexture;
    public boolean lighting;
    public boolean zWrite;
    public boolean enabled;
    
    // Constructor
    public RenderState() {
            type = 0;
            texture = null;
            secondTexture = null;
            lighting = false;
            zWrite = false;
            enabled = true;
    }

    // Member methods
    public final RenderState copy() {
            // The copy shares the Texture objects; only the fields themselves are duplicated.
            RenderState copy = new RenderState();
            copy.type = this.type;
            copy.texture = this.texture;
            copy.secondTexture = this.secondTexture;
            copy.lighting = this.lighting;
            copy.zWrite = this.zWrite;
            copy.enabled = this.enabled;
            return copy;
    }
    
    public final boolean isTransparent() {
            // Types 12 through 16 inclusive are blended; the default type 0 is not.
            return this.type >= 12 && this.type <= 16;
    }

    // Override methods
    @Override
    public final Object clone() {
            return copy();
    }
}
