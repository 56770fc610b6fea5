/*
 * Wraps a billing outcome as a ResultCode, a numeric response and a message. Results can be built
 * from the library's IabResult or made locally with a code and message.
 */
package com.fenvimex.platform.openiab;

import org.onepf.oms.appstore.googleUtils.IabResult;

public class IABResult {
	IABManager.ResultCode mResultCode;
	int mResponse;
	String mMessage;

	/**
	 * The caller chooses the code; only the response and message are copied from the library
	 * result.
	 */
	public IABResult(IABManager.ResultCode resultCode, IabResult result) {
		mResultCode = resultCode;
		mResponse = result.getResponse();
		mMessage = result.getMessage();
	}

	public IABResult(IabResult result) {
		// For example, response 7 is neither success nor 1, so it becomes RESULT_FAILURE.
		if (result.isSuccess())
			mResultCode = IABManager.ResultCode.RESULT_SUCCESS;
		else if (result.getResponse() == 1) // user canceled
			mResultCode = IABManager.ResultCode.RESULT_CANCELED;
		else
			mResultCode = IABManager.ResultCode.RESULT_FAILURE;
		mResponse = result.getResponse();
		mMessage = result.getMessage();
	}

	public IABResult(IABManager.ResultCode resultCode, String message) {
		mResultCode = resultCode;
		// Locally made results, such as client errors, always carry response 0.
		mResponse = 0;
		mMessage = message;
	}

	public IABManager.ResultCode getResultCode() {
		return mResultCode;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}
}
