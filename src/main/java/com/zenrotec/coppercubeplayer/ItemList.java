/*
 * Holds a list of items together with a redraw mode and a start index, all public fields.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class ItemList
{
    public ArrayList items;
    public int redrawMode;
    
    public int startIndex;
    
    public ItemList()
    {
    	super();
    	this.items = new ArrayList();
    	// redrawMode starts at 1 and startIndex at 0.
    	this.redrawMode = 1;
    }
}
