/*
 * Counts frames and, after more than 5000 ms, stores the rate in static fps, prints it and starts
 * a new window.
 */
package com.zenrotec.coppercubeplayer;

public final class FpsCounter {

	private int frameCount = 0;
	private int lastReportTime = Clock.currentMillis();
	public static String fpsText = "";
	public static float fps = 0;
	
	public final void countFrame() {
		frameCount++;
		int currTime = Clock.currentMillis();
		if (currTime - lastReportTime > 5000) {
			// Frames per millisecond times 1000: 720 frames over 6000 ms gives 120.
			fps = frameCount / (float)(currTime - lastReportTime) * 1000;
			String text = "FPS: " + fps;
			System.out.println(text);
			lastReportTime = currTime;
			frameCount = 0;
		}
	}
}
