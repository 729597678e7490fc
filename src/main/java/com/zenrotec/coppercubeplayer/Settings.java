/*
 * Process-wide static defaults that any code can change at run time: display and vsync flags,
 * scale factors, background colour, dialog texts and the scene file name.
 */
package com.zenrotec.coppercubeplayer;

public final class Settings {
	public static boolean vsyncEnabled = true;
	public static int backgroundColor = -16777216;
	public static float scaleX = 1.0f;
	public static boolean fullScreen = false;
	public static boolean showFps = false;
	public static float scaleY = 1.0f;
	public static boolean debugMode = false;
	public static String  progressMessage = "";
	public static 	String appTitle = "";
	public static String defaultFileName = "def.ccb";

}
