package com.zenrotec.coppercubeplayer;

public final class ColorUtils {
	
	 // Blends two ARGB colors channel by channel; weight is the share of the first color.
	 public static int blendColors(int color1, int color2, float weight) {
		float inverse = 1.0f - weight;
		// Each 8-bit channel is blended, truncated toward zero and masked. Alpha uses >>> so its
		// top bit is not sign-extended. Blending 255 and 0 at weight 0.5 gives 127.
		return ((((int) ((((float) (color1 & 255)) * weight) + (((float) (color2 & 255)) * inverse))) & 255) | ((((int) (((float) ((color1 & -16777216) >>> 24)) * weight + (((float) ((color2 & -16777216) >>> 24)) * inverse))) & 255) << 24)) | (((((int) ((((float) ((color1 & 16711680) >> 16)) * weight) + (((float) ((color2 & 16711680) >> 16)) * inverse))) & 255) << 16) | ((((int) ((((float) ((color1 & 65280) >> 8)) * weight) + (((float) ((color2 & 65280) >> 8)) * inverse))) & 255) << 8));
	}

}
