/*
 * Float helpers for clamping and for equality tests within a fixed absolute tolerance of 1e-6.
 */
package com.zenrotec.coppercubeplayer;

public final class FloatUtils {
	
	 /**
	  * Assumes min <= max: clamp(5, 0, 3) returns 3 and clamp(-1, 0, 3) returns 0.
	  */
	 public static float clamp(float value, float min, float max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			min = max;
		} else {
			min = value;
		}
		return min;
	}

	 public static int clampInt(int value, int min, int max) {
		int result;
		if (value < min) {
			return min;
		}
		if (value > max) {
			result = max;
		} else {
			result = value;
		}
		return result;
	}

	 /**
	  * Bounds are strict here, while approxEquals and isOne also accept a difference at the
	  * tolerance edge.
	  */
	 public static boolean isZero(float f) {
		return( f < 1.0E-06f) && (f > -0.000001f);
	}
	 public static boolean approxEquals(float f, float b) {
		 return f + 1.0E-06f >= b && f - 1.0E-06f <= b;
	}
   public static boolean isOne(float x) {
     return(x + 1.0E-6f) >= 1f && 
             (x - 1.0E-6f)  <=1f;
   }
}
