/*
 * Sequence over stored beans that reports the id, parent id and type of each item.
 */
package com.pelvalin.newadi;

public interface BeanIdEnumerator extends Sequencer
{
	public int getItemId() throws BeanException;

	public int getItemParentId() throws BeanException;

	public String getItemType() throws BeanException;
}
