/*
 * Updates a named game stat by copying, adding, subtracting, dividing, multiplying or
 * integer-dividing it with an operand, then hands the result to GameStat.applyToTarget.
 */
package com.zenrotec.coppercubeplayer;

public final class ValueArithmetic extends SceneAttachment
{
	public String statName;
	public int operation = 0;
	public int operandMode = 0;
	public String operandName;
	
	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		ValueArithmetic copy = new ValueArithmetic();
		copy.statName = this.statName;
		copy.operation = this.operation;
		copy.operandMode = this.operandMode;
		copy.operandName = this.operandName;

		return copy;
	}
	
	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		if (node == null || manager == null) return;

		if (statName == null) return;

		GameStat target = GameStat.findOrCreate(this.statName, true, manager);
		if (target != null)
		{
			GameStat other = null;
			// Mode 1 reads the operand from another stat and stops without changes if it cannot be
			// found; otherwise operandName is wrapped as a literal value in a temporary stat.
			if (this.operandMode == 1)
			{
				other = GameStat.findOrCreate(this.operandName, false, manager);
				if (other == null) return;
			}
			
			if (other == null)
			{
				other = new GameStat();
				other.setStringValue(this.operandName);
			}

			switch (this.operation)
			{
			case 0: // copy			
				target.copyFrom(other);
				break;
			case 1: // add
				target.setFloatValue(target.getFloatValue() + other.getFloatValue());
				break;
			case 2: // subtract
				target.setFloatValue(target.getFloatValue() - other.getFloatValue());
				break;
			case 3: // divide
				float divisor = other.getFloatValue();
				// Dividing by zero stores 0 instead of infinity.
				target.setFloatValue((divisor != 0) ? target.getFloatValue() / divisor : 0);
				break;
			case 4: // integer divide
				float divisor2 = other.getFloatValue();
				// Only the target is truncated before dividing: target 7.9 and operand 2.5 give 7
				// / 2.5 = 2.8, stored as 2.
				target.setIntValue((int)((divisor2 != 0) ? ((int)target.getFloatValue()) / divisor2 : 0));
				break;
			case 5: // multiply
				target.setFloatValue(target.getFloatValue() * other.getFloatValue());
				break;
			case 6: // multiply ints
				target.setIntValue((int)(((int)target.getFloatValue()) * other.getFloatValue()));
				break;
			}
			
			// Runs for every operation value, including ones outside 0..6 that leave the target
			// unchanged.
			GameStat.applyToTarget(target, manager);
		}
	}
}
