/*
 * Concrete game activity that adds advertising, attribution, chat, offer and game-service SDKs to
 * BaseActivity's lifecycle. onCreate relies on the base class having built the GL and root views,
 * then configures and starts FenvimexPlatform with a listener that keeps MetapsManager's end-user
 * id in step with login state before forwarding each event to the native listener. Chartboost and
 * AdX calls are each gated by a native switch that is checked again at every use, and the Google
 * game service follows start, stop and activity results. isCloseLaunchedActivity and its clear
 * method extend the base flag to cover offer and chat screens.
 */
package com.fenvimex.miramolla;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.AdX.tag.AdXConnect;
import com.chartboost.sdk.Chartboost;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.FenvimexPlatformListenerNative;
import com.fenvimex.platform.api.DeviceAuth;
import com.fenvimex.platform.config.NPConfig;

import java.util.HashMap;
import java.util.Map;

public class GameActivity extends BaseActivity {

    @Override
    protected FenvimexPlatform.Listener getPlatformListener() {
        return new FenvimexPlatform.Listener() {
            @Override
            public void onConnect(int resultCode, DeviceAuth auth) {
                // The end-user id is set only when a device auth came back, but the native
                // listener is told in every case, even when auth is null.
                if (auth != null){
                    MetapsManager.getInstance().setEndUserId(auth.fenvimexId);
                }
                mNBNativeListener.onConnect(resultCode, auth);
            }

            @Override
            public void onDashboardOpened(int resultCode) {
                mNBNativeListener.onDashboardOpened(resultCode);
            }
            @Override
            public void onDashboardClosed() {
                mNBNativeListener.onDashboardClosed();
            }
            @Override
            public void onLoggedOut() {
                // Logout clears the end-user id before the native side is told.
                MetapsManager.getInstance().setEndUserId(null);
                mNBNativeListener.onLoggedOut();
            }
        };
    }
    
    @Override
    protected String getClassName() {
        // This fully qualified name is passed to setupGCM in onCreate.
        return "com.fenvimex.miramolla.GameActivity";
    }

    /**
     * Created at construction, so it already exists when onCreate builds the platform listener
     * that forwards to it.
     */
    private FenvimexPlatform.Listener mNBNativeListener = new FenvimexPlatformListenerNative();
    /**
     * Assigned only in onCreate and only when ChartboostUsing returns true; every later use
     * repeats that check, so the native switch must give the same answer for the activity's whole
     * life.
     */
    private Chartboost cb;

    GoogleGameService mGoogleGameService = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs first so that mGLView and mRootView exist before FenvimexPlatform and
        // LobiChatManager receive them.
        super.onCreate(savedInstanceState);

        NPConfig config = new NPConfig("miramolla","YOUR_APP_SECRET", BuildConfig.DEBUG)
            .setBackgroundDrawableId(R.drawable.nbpf_bg)
            .setupGCM("YOUR_GCM_SENDER_ID", getClassName(), R.drawable.icon, R.string.app_name)
            .setupInAppBilling("YOUR_BILLING_PUBLIC_KEY")
            .setLogTag("miramolla")
            .setDebug(BaseActivity.GlueIsDebug());
        FenvimexPlatform.initialize(this, config, getPlatformListener(), mGLView);

        // AdXTracking
        if (AdXUsing()) {
            if (BaseActivity.GlueIsDebug()) {
                AdXConnect.getAdXConnectInstance(getApplicationContext(), false, 1); //  テスト環境
            } else {
                AdXConnect.getAdXConnectInstance(getApplicationContext(), false, 0); //  本番環境
            }
        }

        CrashServiceStart();
                
        LobiChatManager.initalize(this, mRootView);

        MetapsManager.getInstance().initialize(this,GlueIsDebug());
        
        if (ChartboostUsing()) {
            cb = Chartboost.sharedChartboost();
            String appId = ChartboostGetAppId();
            String appSignature = ChartboostGetAppSignature();
            cb.onCreate(this, appId, appSignature, null);
            Log.d("Chartboost", "create Id=" + appId + " Signature=" + appSignature);
        }
        if (AdXUsing()) {
            // The launch intent's data URI is checked for an ADXID query parameter; for example
            // ADXID=abc sends a DeepLinkLaunch event with abc, while no data, no parameter or an
            // empty value sends nothing.
            Uri targetUrl = getIntent().getData();
            if(targetUrl != null){
                String adxid = targetUrl.getQueryParameter("ADXID");
                if(adxid != null && adxid.length()>0){
                    AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "DeepLinkLaunch", adxid, "");
                }
            }
        }
        // Created last in onCreate, and it must exist before onStart, onStop and onActivityResult,
        // which call it without a null check.
        mGoogleGameService = GoogleGameService.sharedInstance();
        mGoogleGameService.onCreate(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if (ChartboostUsing()) {
            cb.onStart(this);
            cb.startSession();
            Log.d("Chartboost", "startSession");
        }
        if (AdXUsing()) {
            AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "Launch", "", "");
        }
        mGoogleGameService.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (ChartboostUsing()) {
            cb.onStop(this);
        }
        mGoogleGameService.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ChartboostUsing()) {
            cb.onDestroy(this);
        }
    }
    
    @Override
    public void onBackPressed() {
        if (ChartboostUsing()) {
            // Chartboost gets the press first; the default back handling runs only when Chartboost
            // reports it did not consume the press, or when Chartboost is off.
            if (!cb.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The game service sees every result before the base class passes it to FenvimexPlatform
        // and NBAndroid.
        mGoogleGameService.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUpdate() {
        MetapsManager.getInstance().onUpdate();
    }
    
    @Override
    public boolean isCloseLaunchedActivity() {
        // True if any of the three states is set, for example after a Metaps offer opens even
        // though no activity result has arrived.
        return mCloseLaunchedActivity 
                || MetapsManager.getInstance().isOfferOpen() 
                || LobiChatManager.isChatViewOpen() ;
    }
    
    @Override
    public void clearCloseLaunchedActivityFlag() {
        // Clears all three states together, so the next check starts from false.
        mCloseLaunchedActivity = false;
        MetapsManager.getInstance().clearOfferOpenFlag();
        LobiChatManager.clearChatViewOpenFlag();
    }
    
    public static native boolean ChartboostUsing();
    public static native String ChartboostGetAppId();
    public static native String ChartboostGetAppSignature();
    
    public static native boolean AdXUsing();
    public static native void CrashServiceStart();

    public void GoogleConversionTracking(String id, String title, String label) {
        // Title and label are sent as custom parameters along with the conversion id.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("game_title", title);
        parameters.put("game_label", label);
        AdWordsRemarketingReporter.reportWithConversionId(getApplicationContext(),
                                                          id,
                                                          parameters);
    }

    void crittercismInitialize() {
        // nop
    }

    void crittercismSetUserName(String name) {
        // nop
    }

    public void AdXReportAppSale(String priceUSD) {
        if (AdXUsing()) {
            // The price string is passed through unparsed as the data of the Sale event.
            Log.d("AdXReportAppSale", "priceUSD=" + priceUSD);
            AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "Sale", priceUSD, "");
        }
    }
}
