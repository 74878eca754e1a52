package com.pelvalin.example;

import com.pelvalin.newadi.BasicManageableBean;

/**
 * The example's one bean type: an item with a name.
 */
public class Item extends BasicManageableBean
{
	protected String name;

	public String getType() {return "Item";}

	public String getName() {return name;}

	public void setName(String value)
	{
		name = value;
		setChanged();
	}
}
