/*
 * Callback that is handed a contact as StructuredContactData.
 */
package com.velnenor.xperiatransfer.libxt.v2;

public interface ContactCallback
{
	public void HandleContact(StructuredContactData contact);
}
