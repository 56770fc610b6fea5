/*
 * Holds the outcome of a billing call: a ResultCode, the raw response code and a readable message.
 * The first constructor derives the ResultCode from the response code, while the second takes it
 * as given. Both build the message through setMessage. The isSuccess and isCanceled checks look at
 * the raw response code, not at the ResultCode.
 */
package com.fenvimex.platform.purchase;

public class PurchaseResult {
	PurchaseManager.ResultCode mResultCode;
	int mResponseCode;
	String mMessage;

	public PurchaseResult(int billingResponseCode, String message) {
		// Codes are grouped as follows: 0 is success, 1 and 105 are cancel, 3, 4, 5 and 109 mean
		// in-app billing is unavailable, and 101 and 102 are server and response errors. For
		// example, 107 maps to RESULT_FAILURE. Any code not listed leaves mResultCode null.
		switch(billingResponseCode) {
		case 0:
			mResultCode = PurchaseManager.ResultCode.RESULT_SUCCESS;
			break;
		case 1:
		case 105:
			mResultCode = PurchaseManager.ResultCode.RESULT_CANCELED;
			break;
		case 3:
		case 4:
		case 5:
		case 109:
			mResultCode = PurchaseManager.ResultCode.RESULT_INAPP_UNAVAILABLE;
			break;
		case 6:
		case 7:
		case 8:
		case 103:
		case 104:
		case 106:
		case 107:
		case 108:
		case 110:
			mResultCode = PurchaseManager.ResultCode.RESULT_FAILURE;
			break;
		case 101:
			mResultCode = PurchaseManager.ResultCode.RESULT_SERVER_ERROR;
			break;
		case 102:
			mResultCode = PurchaseManager.ResultCode.RESULT_RESPONSE_ERROR;
			break;
		default:
			//ここには来ないはず
			break;
		}
		mResponseCode = billingResponseCode;
		setMessage(billingResponseCode, message);
	}

	public PurchaseResult(PurchaseManager.ResultCode resultCode, int responseCode, String message) {
		mResultCode = resultCode;
		mResponseCode = responseCode;
		setMessage(responseCode, message);
	}
	
	/**
	 * A null or whitespace-only message is replaced by the response description alone. Otherwise
	 * the description is appended: message "timeout" with code 6 gives "timeout (response: " plus
	 * getResponseDesc(6) plus ")".
	 */
	private void setMessage(int billingResponseCode, String message) {
		if ((message == null) || (message.trim().length() == 0)) {
			mMessage = PurchaseManager.getResponseDesc(billingResponseCode);
		} else {
			mMessage = message + " (response: " + PurchaseManager.getResponseDesc(billingResponseCode) + ")";
		}		
	}

	public PurchaseManager.ResultCode getResultCode() { 
		return mResultCode;
	}

	public int getResponseCode() { 
		return mResponseCode;
	}
	
	public String getMessage() {
		return mMessage; 
	}
	
	public boolean isSuccess() {
		// This reads the raw response code, so a result built as RESULT_SUCCESS with response 5
		// still reports false.
		return mResponseCode == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public boolean isCanceled() {
		// These are the same two codes that the first constructor maps to RESULT_CANCELED.
		return (mResponseCode == 1) ||
		    	(mResponseCode == 105);
	}

	public String toString() {
		return "Result: " + getMessage();
	}
}
