/*
 * Hosts the player in an Android activity. onCreate reads display density into Settings, reloads
 * settings, fixes orientation and full-screen mode, and builds the file store, texture cache and
 * mesh registry. It then shows an indeterminate loading dialog and creates a ScenePlayer sized to
 * the display and a PlayerSurfaceView as content. Lifecycle callbacks pause, resume and stop the
 * file store and GL view. The static instance lets other code reach the activity, and dialog work
 * from other threads is posted through runOnUiThread.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class CopperCubePlayerActivity extends Activity
{
    public static CopperCubePlayerActivity instance;

	private GLSurfaceView glView;

	private ScenePlayer loader;
	private TextureCache resources;
	private EmbeddedFileStore runtime;
	private MeshRegistry meshes;
	Dialog loadingDialog;
	/**
	 * Static, so the warning appears at most once per process, even if the activity is created
	 * again.
	 */
	private static boolean memoryWarningShown = false;

	public final void showMemoryWarning()
	{
		if (!memoryWarningShown)
		{
			memoryWarningShown = true;
			// Dialog work is posted to the UI thread because showMemoryWarning may be called from
			// another thread.
			runOnUiThread(new ShowMemoryWarning(this));
		}
	}

	public final void setLoadingMessage(String message)
	{
		// Only a ProgressDialog carries a message; for any other dialog, or none, the message is
		// dropped.
		if (loadingDialog != null && loadingDialog instanceof ProgressDialog)
		{
			runOnUiThread(new ProgressMessageUpdater(this, message));
		}
	}

	public final void dismissLoadingDialog()
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
			// Clearing the field makes later calls, such as onStop after onPause, do nothing.
			loadingDialog = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		System.out.println("CCB-EVENT - Configuration changed!");
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		System.out.println("CCB-EVENT - On Create");
		super.onCreate(savedInstanceState);
		{
		    DisplayMetrics dm = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(dm);
		    Settings.scaleX = dm.scaledDensity;
		    // Example: density 2 gives scaleY 0.5, which the camera controllers use to scale
		    // pointer movement.
		    Settings.scaleY = 1f / dm.density;
		}
		SceneLoader sceneLoader = new SceneLoader(null, null, null, null);
		sceneLoader.reload(this);
		// Debug mode runs in portrait; otherwise the activity is held in landscape.
		int orientation = Settings.debugMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		setRequestedOrientation(orientation);
		// Window features must be requested before setContentView, which runs at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		instance = this;
		// Full-screen mode is set only when the device name equals "generic".
		Settings.fullScreen = "generic".equals(Build.DEVICE);

		{
			if (runtime == null)
			{
				runtime = new EmbeddedFileStore();
			}
			if (resources == null)
			{
				resources = new TextureCache();
			}
			if (meshes == null)
			{
				meshes = new MeshRegistry();
			}
			// The loading dialog is shown only when a new ScenePlayer is built; it cannot be
			// cancelled, so it stays until dismissLoadingDialog runs.
			if (loader == null)
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				loadingDialog = progressDialog;
				progressDialog.setMessage("Loading...");
			    progressDialog.setIndeterminate(true);
			    progressDialog.setCancelable(false);
			    loadingDialog.show();

				Display display = getWindowManager().getDefaultDisplay();
				// Display size in pixels at creation time is what the ScenePlayer is given.
				int width = display.getWidth();
				int height = display.getHeight();
				loader = new ScenePlayer(width, height, resources, runtime, meshes);
			}

			// Create the GL view and set it as the content of the activity
			glView = new PlayerSurfaceView(this, loader, resources, runtime, this);
			setContentView(glView);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (runtime != null)
		{
			runtime.stopAll();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		System.out.println("CCB-EVENT - On Pause");
		// The loading dialog is dropped whenever the activity leaves the foreground, and onResume
		// does not show it again.
		dismissLoadingDialog();
		super.onPause();

		if (runtime != null)
		{
			runtime.setPaused(true);
		}
		// GLSurfaceView must be told of pause and resume so its rendering thread stops and
		// restarts with the activity.
		glView.onPause();
	}

	@Override
	protected void onResume()
	{
		System.out.println("CCB-EVENT - On Resume");

		super.onResume();
		if (runtime != null)
		{
			runtime.setPaused(false);
		}
		if (loader != null)
		{
			// Asks for a redraw so the scene is drawn again after resuming.
			loader.requestRedraw();
		}
		glView.onResume();
	}

	@Override
	protected void onStop()
	{
		System.out.println("CCB-EVENT - On Stop");
		dismissLoadingDialog();
		super.onStop();
	}
}
