/*
 * When run with a manager present, this action stops everything in its embedded file store and
 * ignores any exception from that call; commandId and command are only carried through copies.
 */
package com.zenrotec.coppercubeplayer;

public final class CommandAction extends SceneAttachment
{
	private static int Custom = 0;
	private static int Url = 1;
	public int commandId;
	public String command;
	private EmbeddedFileStore soundManager;

	public CommandAction(EmbeddedFileStore soundmanager)
	{
		this.soundManager = soundmanager;
	}

	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		// The copy reuses the same store object rather than creating one.
		CommandAction copy = new CommandAction(soundManager);
		copy.commandId = this.commandId;
		copy.command = this.command;

		return copy;
	}

	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		if (manager == null || this.soundManager == null) return;
		try
		{
			this.soundManager.stopAll();
		}
		catch (Exception ex) {
		}


	}
}
