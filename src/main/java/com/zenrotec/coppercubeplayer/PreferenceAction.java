/*
 * Loads or saves one named game stat as a string in the activity's private preferences, depending
 * on load, and prints failures instead of throwing them.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.content.SharedPreferences;

public final class PreferenceAction extends SceneAttachment
{
	public boolean load = false;
	public String statName;

	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		PreferenceAction copy = new PreferenceAction();
		copy.load = this.load;
		copy.statName = this.statName;

		return copy;
	}

	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		// Private mode keeps the preferences readable only by this app.
		int storageMode = Activity.MODE_PRIVATE;

		// make sure serialization slots ( stats ) are valid
		if (statName == null || statName.equals("")) return;

		GameStat stat = GameStat.findOrCreate(statName, load, manager);
		if (stat != null)
		{
			try
			{
				if (load)
				{
					// A key with no saved value returns the supplied default, which is then
					// written into the stat.
					String newValue = CopperCubePlayerActivity.instance.getPreferences(storageMode).getString(stat.getName(), "");
					if (newValue != null)
					{
						stat.setStringValue(newValue);
					}
				}
				else
				{
					SharedPreferences.Editor editor = CopperCubePlayerActivity.instance.getPreferences(storageMode).edit();
					editor.putString(stat.getName(), stat.getStringValue());
					// commit writes synchronously, so the value is stored before attach returns.
					editor.commit();
				}
			}
			catch (Exception e)
			{
				System.out.println("error loading/saving data " + e);
			}
		}
	}
}
