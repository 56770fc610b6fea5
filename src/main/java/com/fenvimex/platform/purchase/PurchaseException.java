/*
 * A checked exception that carries a PurchaseResult. Every constructor ends in the (result, cause)
 * one, which uses the result's message as the exception message.
 */
package com.fenvimex.platform.purchase;

public class PurchaseException extends Exception {
	private static final long serialVersionUID = 1L;

	PurchaseResult mResult;

	public PurchaseException(PurchaseResult result) {
		this(result, null);
	}
	
	public PurchaseException(int response, String message) {
		// Building a PurchaseResult here maps the response code and adds the response description
		// to the message.
		this(new PurchaseResult(response, message));
	}

	public PurchaseException(PurchaseResult result, Exception cause) {
		super(result.getMessage(), cause);
		mResult = result;
	}
	
	public PurchaseException(int response, String message, Exception cause) {
		this(new PurchaseResult(response, message), cause);
	}
	
	public PurchaseResult getResult() { 
		return mResult; 
	}
}
