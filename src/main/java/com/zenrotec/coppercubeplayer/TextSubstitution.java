/*
 * Writes a template into a TextElement node, replacing each $name$ pair with the string value of
 * the named game stat.
 */
package com.zenrotec.coppercubeplayer;

public final class TextSubstitution extends SceneAttachment
{
	public String template;
	public int targetId;
	public boolean useSelf = false;

	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		TextSubstitution copy = new TextSubstitution();
		copy.template = this.template;
		copy.targetId = this.targetId;
		copy.useSelf = this.useSelf;
		if (copy.targetId == oldId) copy.targetId = newId;

		return copy;
	}

	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		if (node == null || manager == null) return;

		SceneNode target = null;
		if (useSelf) target = node;
		else if (this.targetId != -1) target = manager.getNodeById(this.targetId);

		if (target != null)
		{
			TextElement element = target instanceof TextElement ? (TextElement)target : null;
			if (element != null)
			{
				if (template.indexOf('$') != -1)
				{
					// there are stats in the text
					String result = template;

					boolean stop = false;
					int searchStart = 0;
					// For example, $points$ pts with points at 12 becomes 12 pts; an unpaired $
					// ends the scan and stays in the text.
					while (!stop)
					{
						int pos1 = result.indexOf('$', searchStart);
						if (pos1 != -1)
						{
							// When no stat is found, the closing $ is rescanned as the next
							// opening one, so that pair's text is left as is.
							searchStart = pos1 + 1;
							int pos2 = result.indexOf('$', pos1 + 1);
							if (pos2 != -1)
							{
								String statname = result.substring(pos1 + 1, pos2);
								GameStat stat = GameStat.findOrCreate(statname, false, manager);
								if (stat != null)
								{
									String prefix = result.substring(0, pos1) + stat.getStringValue();
									String newResult = prefix + result.substring(pos2+1, result.length());
									result = newResult;
									// Resuming after the inserted value keeps a $ inside a stat
									// value from being read as another marker.
									searchStart = prefix.length();
								}
							}
							else
							{
								stop = true;
							}
						}
						else
						{
							stop = true;
						}
					}
					element.setText(result);
				}
				else
				{
					// no stats
					element.setText(template);
				}
			}
		}
	}
}
