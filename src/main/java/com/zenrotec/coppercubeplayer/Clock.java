/*
 * Supplies milliseconds from System.nanoTime cast to int, plus static pause bookkeeping: getTime
 * returns pausedTime while pauseDepth is nonzero, otherwise pausedTime plus lastPauseTime minus
 * pauseStart.
 */
package com.zenrotec.coppercubeplayer;

public final class Clock {
	   public static int pauseDepth = 0;
	   public static int pausedTime = 0;
	   public static int pauseStart = 0;
	   public static int lastPauseTime = 0;

	   public static int currentMillis() {
	      return (int)(System.nanoTime() / 1000000L);
	   }

	   public static int getTime() {
	      return (pauseDepth != 0) ? pausedTime : pausedTime + (lastPauseTime - pauseStart);
	   }

	   public static void markPause() {
	      lastPauseTime = currentMillis();
	   }
	}
