/*
 * Bean loader that also steps through a sequence and reports one bean type and the current item's
 * id.
 */
package com.pelvalin.newadi;

public interface BeanBatchLoader extends BeanLoader, Sequencer
{
	public String getBeanType();

	public int getItemId() throws ResourceException;
}
