package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class ItemList
{
    public ArrayList items;
    public int scale;
    
    public int index;
    
    public ItemList()
    {
    	super();
    	this.items = new ArrayList();
    	// scale starts at 1 and index at 0.
    	this.scale = 1;
    }
}
