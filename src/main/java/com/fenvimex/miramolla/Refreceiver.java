/*
 * Sends each install-referrer broadcast first to the conversion-tracking `InstallReceiver`, then
 * to `BaseRefreceiver`'s own handling.
 */
package com.fenvimex.miramolla;

import android.content.Context;
import android.content.Intent;

import com.google.ads.conversiontracking.InstallReceiver;

public class Refreceiver extends BaseRefreceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) 
	{
		// Install referrer conversion tracking
		new InstallReceiver().onReceive(ctx, intent);
		super.onReceive(ctx,intent);
	}
}
