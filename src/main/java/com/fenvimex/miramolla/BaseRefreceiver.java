/*
 * Receives install-referrer broadcasts, passes each one on to Google Analytics campaign tracking,
 * then saves its referrer extra under the key "referrer" in the private "pref" preferences.
 */
package com.fenvimex.miramolla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

public class BaseRefreceiver extends BroadcastReceiver { 


       @Override 
       public void onReceive(Context context, Intent intent) {

           new CampaignTrackingReceiver().onReceive(context, intent);

           String referrer = intent.getStringExtra("referrer"); 
           Log.d("[REFERRER]: ", String.valueOf(referrer));

           SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE); 
           SharedPreferences.Editor editor = pref.edit(); 
           // A later broadcast overwrites the stored value, and a missing extra stores null, which
           // removes the key.
           editor.putString("referrer", referrer); 
           editor.commit(); 
       }

   }
