/*
 * Action that compares a named game stat against either another stat or a literal value and, when
 * the comparison holds, runs its nested actions on the same node. Copies get their own remapped
 * copy of the nested list.
 */
package com.zenrotec.coppercubeplayer;

public final class VariableCompareAction extends SceneAttachment
{
  public String variableName;
  public int operator;
  public int compareMode;
  public String valueName;
  public ActionList actions;
  
  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    VariableCompareAction result = new VariableCompareAction();
    result.variableName = this.variableName;
    result.operator = this.operator;
    result.compareMode = this.compareMode;    
    result.valueName = this.valueName;      
    result.actions = (this.actions!=null) ? this.actions.copyWithRemappedIds(oldTarget, newTarget) : null;

    return result;
  }
 
  @Override
  public final void attach(SceneNode node, SceneManager scene)
  {
    if (node == null || scene == null || variableName == null)
      return;

    GameStat stat = GameStat.findOrCreate(variableName, true, scene);
    if (stat == null)
      return;
      
    GameStat compareTo = null; 
      
    // compareMode 1 treats valueName as another stat's name and aborts if none is found; any other
    // mode wraps valueName as a string in a temporary GameStat.
    if (compareMode == 1)
    {
      compareTo = GameStat.findOrCreate(valueName, false, scene);
      if (compareTo == null)
        return;          
    }
      
    if (compareTo == null)
    {
      compareTo = new GameStat();
      compareTo.setStringValue(valueName);
    }
      
    boolean execute = false;
    
    // Operators: 0 equal, 1 not equal, 2 greater than, 3 less than; any other value leaves execute
    // false.
    switch (operator)
    {
      case 0:           
      case 1:
      {
        boolean same = false;
        if (stat.isStringType() && compareTo.isStringType())
        {
          // if both are strings, the values are compared by content
          if (java.util.Objects.equals(stat.getStringValue(), compareTo.getStringValue()))
            same = true;
        }
        else
        {
          // When either side is not a string, both are compared as floats with
          // FloatUtils.approxEquals.
          float va = stat.getFloatValue();
          float vb = compareTo.getFloatValue();
          
          same = (FloatUtils.approxEquals(va, vb));
        }  
        
        // Example: equal values with operator 1 give same true, flipped to false, so the nested
        // actions do not run.
        if (operator == 1)
          same = !same;   // if the goal was to not be equal
        
        execute = same;
        break;
      }
        
      case 2:      
        execute = stat.getFloatValue() > compareTo.getFloatValue();
        break;
        
      case 3:
        execute = stat.getFloatValue() < compareTo.getFloatValue();
        break;
    }
      
    if (execute)
    {
      if (actions != null)
        actions.applyTo(node);
    }    
  }
}
