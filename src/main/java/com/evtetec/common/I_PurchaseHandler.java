/*
 * Declares requests for item info by category and item id, for a purchase update, and for a
 * purchase by uuid.
 */
package com.evtetec.common;

public interface I_PurchaseHandler {

	public void requestItemInfo(String catId, String itemId);
	
	public void requestPurchaseUpdate();
	
	public void requestPurchase(String uuid);
}
