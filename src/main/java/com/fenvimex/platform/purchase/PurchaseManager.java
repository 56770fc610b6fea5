/*
 * Wraps the Google Play in-app billing v3 service (IInAppBillingService) for one activity: it
 * binds to the service, looks up item details, lists owned purchases, launches the buy flow and
 * consumes items. Each public call first moves to the UI thread, does its remote work there or in
 * an AsyncTask, and reports to a one-shot listener passed with the call and then to every
 * registered Listener, each run on its GLSurfaceView thread or the UI thread. Calls expect setup()
 * to have finished; purchase() also needs querySkuDetails() first, because the item type comes
 * from the cached details map. Purchase and consume share an in-progress flag that allows one of
 * them at a time, and the buy flow finishes in onActivityResultImpl.
 */
package com.fenvimex.platform.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class PurchaseManager implements FenvimexPlatform.OnActivityResultListener {
	// Purchase result category.
	public static enum ResultCode {
		/**
		 * RESULT_SUCCESS.ordinal() is 0, which the class passes as the int code for success and
		 * which matches the billing service's OK response; reordering these constants would change
		 * that value.
		 */
		RESULT_SUCCESS,
		RESULT_FAILURE,
		RESULT_CONNECTION_FAILED,
		RESULT_INAPP_UNAVAILABLE,
		RESULT_SERVER_ERROR,
		RESULT_RESPONSE_ERROR,
		RESULT_CANCELED,
		RESULT_CLIENT_ERROR
	};

	/**
	 * Receives every completion event; instances added with register() stay until unregister(),
	 * unlike the single-purpose listeners below, which are kept for one call only.
	 */
	public interface Listener {
		public abstract void onSetupCompleted(PurchaseResult result);
		public abstract void onSkuDetailCompleted(PurchaseResult result, List<SkuDetails> skuDetailsList, List<String> unavailableSkus);
		public abstract void onQueryPurchasesCompleted(PurchaseResult result, List<Purchase> purchases);
		public abstract void onPurchaseCompleted(PurchaseResult result, Purchase purchaseInfo);
		public abstract void onConsumeCompleted(PurchaseResult result, Purchase purchaseInfo);
	}

	/**
	 * Passed to setup() and called once for that call, then dropped.
	 */
	public interface SetupListener {
		public abstract void onSetupCompleted(PurchaseResult result);
	}

	public interface SkuDetailListener {
		public abstract void onSkuDetailCompleted(PurchaseResult result, List<SkuDetails> skuDetailsList, List<String> unavailableSkus);
	}

	public interface QueryPurchasesListener {
		public abstract void onQueryPurchasesCompleted(PurchaseResult result, List<Purchase> purchases);
	}

	public interface PurchaseListener {
		public abstract void onPurchaseCompleted(PurchaseResult result, Purchase purchaseInfo);
	}

	public interface ConsumeListener {
		public abstract void onConsumeCompleted(PurchaseResult result, Purchase purchaseInfo);
	}

	// Activity
	private WeakReference<Activity> mRefActivity = null;
	// The public key for the app
	private String mSignatureBase64 = null;

	// Is setup done?
	private boolean mSetupDone = false;
	// Are subscriptions supported?
	private boolean mSubscriptionsSupported = false;

	// The item type of the current purchase flow
	private String mPurchasingItemType;

	// The SkuDetailsList of items
	private Map<String, SkuDetails> mSkuDetailsMap = null;
	// The Purchases owned by the user
	private List<Purchase> mPurchases = null;
	// The failure purchase info of consume purchases (Used return result)
	private Purchase mConsumeFailurePurchase = null;

	// The connection to the billing service
	private ServiceConnection mServiceConn = null;
	/**
	 * Set when the service connects and cleared on disconnect or dispose(); the remote calls below
	 * dereference it directly.
	 */
	private IInAppBillingService mService = null;

	// Billing Intent request code
	private int mRequestCode = 0;
	
	// Asynchronous operation processing
	private boolean mAsyncInProgress = false;
	/**
	 * Holds the name of the operation that set mAsyncInProgress, used only in log text and in the
	 * exception from a second flagStartAsync().
	 */
	private String mAsyncOperation = "";

	// Listener for the purchase flow completion
	private SetupListener mSetupListener = null;
	/**
	 * Each per-call listener field holds only the latest listener; a second call of the same kind
	 * before the first completes replaces it, and the completion method nulls it after one call.
	 */
	private SkuDetailListener mSkuDetailListener = null;
	private QueryPurchasesListener mQueryPurchaseListener = null;
	private PurchaseListener mPurchaseListener = null;
	private ConsumeListener mConsumeListener = null;
	/**
	 * Registered listeners; set to null by dispose(), which is why the completion methods check it
	 * before iterating.
	 */
	private List<ListenerListItem> mListener = null;

	// The singleton of PaymentManager
	private static PurchaseManager sInstance = null;

	/**
	 * Pairs a listener with the GLSurfaceView whose render thread should receive its callbacks; a
	 * null view means the UI thread.
	 */
	private class ListenerListItem {
		public Listener mListener;
		public GLSurfaceView mGLView;

		public ListenerListItem(Listener listener, GLSurfaceView glView) {
			mListener = listener;
			mGLView = glView;
		}
	}

	/**
	 * Keeps the activity weakly so this long-lived singleton does not hold it alive; the base64
	 * key is later handed to Security.verifyPurchase for every purchase.
	 */
	protected PurchaseManager(Activity activity, String signatureBase64) {
		NPLog.d("Platform", "PaymentManager created.");
		mRefActivity = new WeakReference<Activity>(activity);
		mSignatureBase64 = signatureBase64;
		mListener = new ArrayList<ListenerListItem>();
	}

	/**
	 * Creates the instance lazily only when the config supplies a public key; with no key it
	 * returns null and tries again on the next call.
	 */
	public static PurchaseManager sharedInstance() {
		if (sInstance == null) {
			String publicKey = FenvimexPlatform.getConfig().getBase64EncodedPublicKey();
			if (publicKey != null) 
				sInstance = new PurchaseManager(FenvimexPlatform.getActivity(), publicKey);
		}
		return sInstance;
	}

	/**
	 * Registers with no GLSurfaceView, so callbacks run on the activity's UI thread.
	 */
	public void register(Listener listener) {
		register(listener, null);
	}

	public void register(Listener listener, GLSurfaceView glView) {
		// Compares by reference, so registering the same listener twice is ignored even with a
		// different view.
		for (ListenerListItem item: mListener) {
			if (item.mListener == listener) {
				return;	// Already registered.
			}
		}
		ListenerListItem item = new ListenerListItem(listener, glView);
		mListener.add(item);
	}

	public void unregister(Listener listener) {
		// Stops right after the removal, so the for-each loop never advances over the list it just
		// changed.
		for (ListenerListItem item: mListener) {
			if (item.mListener == listener) {
				mListener.remove(item);
				break;
			}
		}
	}

	public List<SkuDetails> getSkuDetailsList() {
		// Returns a new list of the cached values; changes to it do not touch the map.
		return new ArrayList<SkuDetails>(mSkuDetailsMap.values());
	}

	/**
	 * Looks up details cached by the last querySkuDetails(); a miss returns null unless the debug
	 * fallback below applies.
	 */
	public SkuDetails getSkuDetails(String sku) {
		SkuDetails skuDetails = mSkuDetailsMap.get(sku);
		if (skuDetails == null) {
			// In debug builds, fake details for the static test SKUs.
			if (FenvimexPlatform.getConfig().isDebug() && sku.startsWith("android.test.")) {
				// Builds a fixed "inapp" details JSON for the requested SKU so test purchases can
				// pass the null check in purchaseImpl; a parse failure leaves the result null.
				StringBuffer buf = new StringBuffer();
				buf.append("{\"productId\":\"");
				buf.append(sku);
				buf.append("\",\"type\":\"inapp\"");
				buf.append(",\"price\":1");
				buf.append(",\"title\":\"test\"");
				buf.append(",\"description\":\"test\"");
				buf.append(",\"price_currency_code\":\"USD\"");
				buf.append(",\"price_amount_micros\":10000}");
				try {
					skuDetails = new SkuDetails(buf.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return skuDetails;
	}

	List<Purchase> getPurchases() {
		return mPurchases;
	}

	/**
	 * Matches by the exact original JSON string of a purchase, not by SKU, and returns null when
	 * none matches.
	 */
	Purchase getPurchase(String orgJson) {
		Purchase p;
		for (Iterator<Purchase> iter = mPurchases.iterator(); iter.hasNext();) {
			p = iter.next();
			if (p.mOriginalJson.equals(orgJson)) {
				return p;
			}
		}
		return null;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public boolean isSubscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void setup() {
		setup(null);
	}

	/**
	 * Stores the listener before posting, so the listener is in place before setupImpl can
	 * complete on the UI thread.
	 */
	public void setup(SetupListener listener) {
		mSetupListener = listener;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupImpl();
			}
		});
	}

	/**
	 * Reports success with code 0 without rebinding when setup already finished.
	 */
	private void setupImpl() {
		if (mSetupDone) {
			onSetupCompleted(new PurchaseResult(0, "PaymentManager is already set up."));
			return;
		}

		NPLog.d("Platform", "Starting in-app billing setup.");
		// The callbacks run on the main thread once bindService connects; setup completes only
		// from here or from the failure branches below.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				NPLog.d("Platform", "Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = getPackageName();
				try {
					logDebug("Checking for in-app billing 3 support.");

					// check for in-app billing v3 support
					int response = mService.isBillingSupported(3, packageName, "inapp");
					// A non-zero response for "inapp" fails setup with RESULT_INAPP_UNAVAILABLE
					// and leaves mSetupDone false, so every later operation reports "not setup".
					if (response != 0) {
						onSetupCompleted(new PurchaseResult(ResultCode.RESULT_INAPP_UNAVAILABLE, response,
								"Error checking for billing v3 support."));
						// Billing API version 3 is not supported for the type
						// requested.
						mSubscriptionsSupported = false;
						return;
					}
					logDebug("In-app billing version 3 supported for " + packageName);

					// check for subscriptions support
					response = mService.isBillingSupported(3, packageName, "subs");
					if (response == 0) {
						logDebug("Subscriptions AVAILABLE.");
						mSubscriptionsSupported = true;
					} else {
						logDebug("Subscriptions NOT AVAILABLE. Response: " + response);
					}

					// Set before the success callback so listeners reacting to it can start
					// queries right away.
					mSetupDone = true;
				} catch (RemoteException e) {
					// Code 101 maps to "-1001:Remote exception during initialization" in
					// getResponseDesc.
					onSetupCompleted(new PurchaseResult(101,
							"RemoteException while setting up in-app billing."));
					e.printStackTrace();
					return;
				}

				onSetupCompleted(new PurchaseResult(ResultCode.RESULT_SUCCESS.ordinal(), "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Service intents must be explicit since Android 5.0: the Play Store's package.
		serviceIntent.setPackage("com.android.vending");
		// Binds only when some installed service resolves the explicit intent; otherwise reports
		// code 3, which getResponseDesc shows as "3:Billing Unavailable".
		if (!getContext().getPackageManager().queryIntentServices(
				serviceIntent, 0).isEmpty()) {
			getContext().bindService(serviceIntent, mServiceConn,
					Context.BIND_AUTO_CREATE);
		} else {
			onSetupCompleted(new PurchaseResult(3,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Called on the UI thread; the per-call listener runs inline and is then dropped, while
	 * registered listeners are posted to their own threads and run later.
	 */
	private void onSetupCompleted(final PurchaseResult result) {
		if (mSetupListener != null)
		{
			mSetupListener.onSetupCompleted(result);
			mSetupListener = null;	// Reset listener
		}

		if (mListener != null) {
			for (final ListenerListItem listenerItem: mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onSetupCompleted(result);
					}
				});
			}
		}
	}

	/**
	 * Unbinds the service and resets every field; the static instance itself is kept.
	 */
	public void dispose() {
		NPLog.d("Platform", "Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			NPLog.d("Platform", "Unbinding from service.");
			Context context = getContext();
			// The weak reference may already be cleared, in which case unbinding is skipped but
			// the fields are still reset.
			if (context != null) {
				context.unbindService(mServiceConn);
			}
			mServiceConn = null;
			mService = null;
		}
		mRefActivity = null;
		mSignatureBase64 = null;
		mSubscriptionsSupported = false;
		mAsyncInProgress = false;
		mAsyncOperation = "";
		mRequestCode = 0;
		mPurchasingItemType = null;
		mSkuDetailsMap = null;
		mPurchases = null;
		mConsumeFailurePurchase = null;
		mListener = null;
		mSetupListener = null;
		mSkuDetailListener = null;
		mQueryPurchaseListener = null;
		mPurchaseListener = null;
		mConsumeListener = null;
	}

	public void querySkuDetails(final List<String> skuList) {
		querySkuDetails(skuList, null);
	}

	/**
	 * The listener is stored now and fired after the background query finishes.
	 */
	public void querySkuDetails(final List<String> skuList, SkuDetailListener listener) {
		mSkuDetailListener = listener;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				querySkuDetailsImpl(skuList);
			}
		});
	}

	private void querySkuDetailsImpl(final List<String> skuList) {
		// Every requested SKU is reported as unavailable when setup has not completed.
		if (!isSetupDone()) {
			PurchaseResult result = new PurchaseResult(ResultCode.RESULT_CLIENT_ERROR, 0, "PurchaseManager is not setup.");
			onSkuDetailCompleted(result, null, skuList);
			return;
		}

		new AsyncTask<Void, Void, PurchaseResult>() {
			@Override
			protected PurchaseResult doInBackground(Void... params) {
				// Replaces the whole map, so details from any earlier query are discarded before
				// the new ones arrive.
				mSkuDetailsMap = new HashMap<String, SkuDetails>();
				try {
					// Queries in-app items first; a non-zero code stops before subscriptions are
					// queried, keeping whatever was already added to the map.
					int r = querySkuDetails("inapp", skuList);
					if (r != 0) {
						return new PurchaseResult(r, "Error refreshing skudetails (querying prices of items).");
					}

					if (mSubscriptionsSupported) {
						r = querySkuDetails("subs", skuList);
						if (r != 0) {
							return new PurchaseResult(r, "Error refreshing skudetails (querying prices of subscriptions).");
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					// 101 and 102 are the internal codes getResponseDesc maps to the
					// remote-exception and bad-response messages.
					return new PurchaseResult(101, e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					return new PurchaseResult(102, e.getMessage());
				}
				return new PurchaseResult(ResultCode.RESULT_SUCCESS.ordinal(), "query sku details successful.");
			}
			@Override
			protected void onPostExecute(PurchaseResult result) {
				// Runs on the UI thread after the background work and derives unavailable SKUs by
				// set difference; for a request of [a, b, c] with details only for a and c,
				// unavailableSkus is [b].
				List<SkuDetails> availableSkus = getSkuDetailsList();
				List<String> availableIds = new ArrayList<String>();
				for (Iterator<SkuDetails> iter = availableSkus.iterator(); iter.hasNext(); )
					availableIds.add(iter.next().getSku());
				List<String> unavailableSkus = new ArrayList<String>();
				for (Iterator<String> iter = skuList.iterator(); iter.hasNext(); ) {
					String sku = iter.next();
					if (!availableIds.contains(sku)) unavailableSkus.add(sku);
				}

				// Send a message to the server.
				String msg = null;
				// With [b] missing the log text is " unavailableSkus [b]."; with no details at all
				// it also begins with " availableSku is null.".
				if (availableSkus == null || availableSkus.size() == 0) {
					msg = " availableSku is null.";
				}
				if (unavailableSkus.size() > 0) {
					if (msg == null) msg = "";
					msg += " unavailableSkus " + unavailableSkus + ".";
				}
				if (msg != null) {
					FenvimexPlatform.getConnection().sendErrorLog("warn", "IAP ERROR: google:" + msg);
				}
                onSkuDetailCompleted(result, availableSkus, unavailableSkus);
			}
		}.execute();
	}

	/**
	 * Returns 0 when done, a billing response code on service failure, 6 when the service is not
	 * bound, or 102 for a malformed reply; results are added into mSkuDetailsMap keyed by SKU.
	 */
	private int querySkuDetails(String itemType, List<String> skuList)
			throws RemoteException, JSONException {
		logDebug("Querying SKU details.");

		// An empty list returns 0 without a remote call, so the caller treats it as success.
		if (skuList.size() == 0) {
			NPLog.d("Platform", "querySkuDetails: nothing to do because there are no SKUs.");
			return 0;
		}

		if (mService == null) {
			NPLog.d("Platform", "querySkuDetails: service is null");
			return 6;
		}

		ArrayList<String> skuArrayList = new ArrayList<String>();
        skuArrayList.addAll(skuList);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuArrayList);
        Bundle skuDetails = mService.getSkuDetails(3, getPackageName(),
                itemType, querySkus);

        int response = 0;
        // A reply without DETAILS_LIST is a failure; if its response code is still 0 the reply is
        // treated as malformed and 102 is returned.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            response = getResponseCodeFromBundle(skuDetails);
            if (response != 0) {
                logDebug("getSkuDetails() failed: " + getResponseDesc(response));
                return response;
            } else {
                logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                return 102;
            }
        }

        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        for (String thisResponse : responseList) {
            // A subscription and an in-app item with the same SKU share one map key, so the later
            // "subs" pass overwrites the earlier entry.
            SkuDetails d = new SkuDetails(itemType, thisResponse);
            logDebug("Got sku details: " + d);
            mSkuDetailsMap.put(d.getSku(), d);
        }

		return response;
	}

	private void onSkuDetailCompleted(final PurchaseResult result,
                            final List<SkuDetails> skuDetailsList, final List<String> unavailableSkus) {
		if (mSkuDetailListener != null)
		{
			mSkuDetailListener.onSkuDetailCompleted(result, skuDetailsList, unavailableSkus);
			mSkuDetailListener = null;	// Reset listener
		}

		if (mListener != null) {
			for (final ListenerListItem listenerItem: mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onSkuDetailCompleted(result, skuDetailsList, unavailableSkus);
					}
				});
			}
		}
	}

	/**
	 * Queries the items owned by the user.
	 */
	public void queryPurchases() {
		queryPurchases((QueryPurchasesListener)null);
	}

	/**
	 * Queries the items owned by the user.
	 */
	public void queryPurchases(QueryPurchasesListener listener) {
		mQueryPurchaseListener = listener;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				queryPurchasesImpl();
			}
		});
	}

	/**
	 * Public but called from queryPurchases on the UI thread, which is where the AsyncTask below
	 * is created.
	 */
	public void queryPurchasesImpl() {
		if (!isSetupDone()) {
			PurchaseResult result = new PurchaseResult(ResultCode.RESULT_CLIENT_ERROR, 0, "PurchaseManager is not setup.");
			onQueryPurchaseCompleted(result, null);
			return;
		}

		new AsyncTask<Void, Void, PurchaseResult>() {
			@Override
			protected PurchaseResult doInBackground(Void... params) {
				// Cleared first so the result contains only purchases found by this query.
				mPurchases = null;
				try {
					int r = queryPurchases("inapp");
					if (r != 0) {
						return new PurchaseResult(r, "Error refreshing inventory (querying owned items).");
					}

					if (mSubscriptionsSupported) {
						r = queryPurchases("subs");
						if (r != 0) {
							return new PurchaseResult(r, "Error refreshing inventory (querying owned subscriptions).");
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					return new PurchaseResult(101, e.getMessage());
				} catch (JSONException e) {
					e.printStackTrace();
					return new PurchaseResult(102, e.getMessage());
				}
				return new PurchaseResult(ResultCode.RESULT_SUCCESS.ordinal(), "query purchase successful.");
			}
			@Override
			protected void onPostExecute(PurchaseResult result) {
				// Passes mPurchases, which stays null when the user owns nothing, so listeners
				// must accept a null list on success.
				onQueryPurchaseCompleted(result, mPurchases);
			}
		}.execute();
	}

	/**
	 * Pages through owned items with the continuation token, appends each purchase whose signature
	 * verifies to mPurchases, and returns 0, the service's error code, 102 for a reply missing a
	 * list, or 103 if any signature failed.
	 */
	private int queryPurchases(String itemType)
			throws RemoteException, JSONException {
		logDebug("Querying owned items, item type: " + itemType);
		logDebug("Package name: " + getPackageName());
		boolean verificationFailed = false;
		String continueToken = null;

		do {
			logDebug("Calling getPurchases with continuation token: " + continueToken);
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), itemType, continueToken);

			int response = getResponseCodeFromBundle(ownedItems);
			logDebug("Owned items response: " + String.valueOf(response));
			// A failure on any page returns at once, leaving purchases from earlier pages in
			// mPurchases.
			if (response != 0) {
				logDebug("getPurchases() failed: " + getResponseDesc(response));
				return response;
			}
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
					|| !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				logError("Bundle returned from getPurchases() doesn't contain required fields.");
				return 102;
			}

			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// The three lists are read by the same index, so entry i of each describes the same
			// purchase.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String sku = ownedSkus.get(i);

				// Unverified purchases are left out but the loop continues; only the final return
				// reports 103.
				if (Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					logDebug("Sku is owned: " + sku);
					Purchase purchase = new Purchase(itemType, purchaseData, signature);

					if (TextUtils.isEmpty(purchase.getToken())) {
						logWarn("BUG: empty/null token!");
						logDebug("Purchase data: " + purchaseData);
					}

					// Record ownership and token
					if (mPurchases == null) mPurchases = new LinkedList<Purchase>();
					mPurchases.add(purchase);
				} else {
					logWarn("Purchase signature verification **FAILED**. Not adding item.");
					logDebug("   Purchase data: " + purchaseData);
					logDebug("   Signature: " + signature);
					verificationFailed = true;
				}
			}

			// A null or empty token ends the loop; otherwise the next call fetches the following
			// page.
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			logDebug("Continuation token: " + continueToken);
		} while (!TextUtils.isEmpty(continueToken));

		// Verified purchases are kept even when 103 is returned, so a caller may see both an error
		// and a non-empty list.
		return verificationFailed
				? 103 : 0;
	}

	/**
	 * Runs the per-call listener on the calling thread and posts to registered listeners, as the
	 * other completion methods do.
	 */
	void onQueryPurchaseCompleted(final PurchaseResult result, final List<Purchase> purchases) {
		if (mQueryPurchaseListener != null)
		{
			mQueryPurchaseListener.onQueryPurchasesCompleted(result, purchases);
			mQueryPurchaseListener = null;	// Reset listener
		}

		if (mListener != null) {
			for (final ListenerListItem listenerItem: mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onQueryPurchasesCompleted(result, purchases);
					}
				});
			}
		}
	}

	/**
	 * Launch the purchase flow for a one-time (in-app) purchase, or subscription.
	 *
	 * @param sku The sku of the item to purchase
	 * @param payload The payload to be in the returned purchase object
	 */
	public void purchase(final String sku, final String payload) {
		purchase(sku, payload, null);
	}

	/**
	 * Launch the purchase flow for a one-time (in-app) purchase, or subscription.
	 *
	 * @param sku The sku of the item to purchase
	 * @param payload The payload to be in the returned purchase object
	 */
	public void purchase(final String sku, final String payload, PurchaseListener listener) {
		// Stored now and fired either from purchaseImpl's early failures or from
		// onActivityResultImpl after the Play screen closes.
		mPurchaseListener = listener;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				purchaseImpl(sku, payload);
			}
		});
	}

	/**
	 * Launch the purchase flow for a one-time (in-app) purchase, or subscription.
	 *
	 * @param sku The sku of the item to purchase
	 * @param payload The payload to be in the returned meta data.
	 */
	private void purchaseImpl(String sku, String payload) {
		if (!isSetupDone()) {
			PurchaseResult result = new PurchaseResult(ResultCode.RESULT_CLIENT_ERROR, 0, "PurchaseManager is not setup.");
			onPurchaseCompleted(result, null);
			return;
		}

		// The item type comes from the cached details, so querySkuDetails must have returned this
		// SKU first; code 108 is reported otherwise.
		SkuDetails skuDetails = getSkuDetails(sku);
		if (skuDetails == null) {
			PurchaseResult result = new PurchaseResult(108, "skuDetails is null.");
			onPurchaseCompleted(result, null);
			return;
		}

		String itemType = skuDetails.getType();

		// Code 109 maps to "-1009:Subscriptions not available".
		if (itemType.equals("subs") && !mSubscriptionsSupported) {
			PurchaseResult result = new PurchaseResult(109, 
					"Subscriptions are not available.");
			onPurchaseCompleted(result, null);
			return;
		}

		checkSetupDone("launchPurchaseFlow");
		// Marks the buy flow busy; it stays marked until onActivityResultImpl or a failure below
		// calls flagEndAsync, and a purchase or consume started meanwhile throws.
		flagStartAsync("launchPurchaseFlow");
		// Cleared so that after the flow mPurchases holds only the new purchase or nothing.
		mPurchases = null;

		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
					sku, itemType, payload);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			// Each early failure after flagStartAsync also calls flagEndAsync, so a later
			// operation is not blocked.
			if (response != 0) {
				logError("Unable to buy item, Error response: " + getResponseDesc(response));
                onPurchaseCompleted(new PurchaseResult(response, "Unable to buy item"), null);
                flagEndAsync();
				return;
			}

            // Registered before launching the intent so the result can be routed back to
            // onActivityResultImpl.
            FenvimexPlatform.setOnActivityResultListener(this);

            int requestCode = 10001;
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);

            // Stored so onActivityResultImpl can ignore results for other request codes; the item
            // type is kept because the Purchase object built from the result needs it.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
		} catch (IntentSender.SendIntentException e) {
			logError("SendIntentException while launching purchase flow for sku " + sku);
			e.printStackTrace();
			onPurchaseCompleted(new PurchaseResult(104, "Failed to send intent."), null);
			flagEndAsync();
		} catch (RemoteException e) {
			logError("RemoteException while launching purchase flow for sku " + sku);
			e.printStackTrace();
			onPurchaseCompleted(new PurchaseResult(101, "Remote exception while starting purchase flow"), null);
			flagEndAsync();
		}
	}

    @Override
    public boolean onActivityResultImpl(int requestCode, int resultCode, Intent data) {
        // Returns false for other requests so other handlers can process them.
        if (requestCode != mRequestCode) return false;

        checkSetupDone("handleActivityResult");

        // end of async purchase operation that started on launchPurchaseFlow
        flagEndAsync();

        // A null result reports 102 and leaves this object registered for activity results.
        if (data == null) {
            logError("Null data in purchase activity result.");
            PurchaseResult result = new PurchaseResult(102,
                            "Null data in purchase result");
            onPurchaseCompleted(result, null);
            return true;
        }

        FenvimexPlatform.removeOnActivityResultListener(this);

        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Four outcomes: success with data, OK result but billing error (the service's code is
        // passed on), user cancel (105) and any other result code (106).
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            logDebug("Successful resultcode from purchase activity.");
            logDebug("Purchase data: " + purchaseData);
            logDebug("Data signature: " + dataSignature);
            logDebug("Extras: " + data.getExtras());
            logDebug("Expected item type: " + mPurchasingItemType);

            // Even on success both extras are required; 108 is reported without a purchase when
            // either is missing.
            if (purchaseData == null || dataSignature == null) {
                logError("BUG: either purchaseData or dataSignature is null.");
                logDebug("Extras: " + data.getExtras().toString());
                PurchaseResult result = new PurchaseResult(108,
                        "purchase returned null purchaseData or dataSignature");
                onPurchaseCompleted(result, null);
                return true;
            }

            Purchase purchase = null;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                String sku = purchase.getSku();

                // Verify signature
                if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                    logError("Purchase signature verification FAILED for sku " + sku);
                    PurchaseResult result = new PurchaseResult(103,
                            "Signature verification failed for sku " + sku);
                    onPurchaseCompleted(result, purchase);
                    return true;
                }

				logDebug("Purchase signature successfully verified.");
            } catch (JSONException e) {
                logError("Failed to parse purchase data.");
                e.printStackTrace();
                PurchaseResult result = new PurchaseResult(102,
                        "Failed to parse purchase data.");
                onPurchaseCompleted(result, null);
                return true;
            }

            // Replaces the list with just the new purchase, so getPurchases() then returns only
            // this item until the next query.
            mPurchases = new ArrayList<Purchase>();
            mPurchases.add(purchase);
            onPurchaseCompleted(new PurchaseResult(ResultCode.RESULT_SUCCESS.ordinal(), "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            PurchaseResult result = new PurchaseResult(responseCode, "Problem purchashing item.");
            onPurchaseCompleted(result, null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
            PurchaseResult result = new PurchaseResult(105, "User canceled.");
            onPurchaseCompleted(result, null);
        } else {
            logError("Purchase failed. Result code: " + Integer.toString(resultCode)
                    + ". Response: " + getResponseDesc(responseCode));
            PurchaseResult result = new PurchaseResult(106,
                                        "Unknown purchase response.");
            onPurchaseCompleted(result, null);
        }

        return true;
    }

	/**
	 * Package-private so the early failures in purchaseImpl and the activity result path share one
	 * reporting route.
	 */
	void onPurchaseCompleted(final PurchaseResult result, final Purchase purchase) {
		if (mPurchaseListener != null) {
			mPurchaseListener.onPurchaseCompleted(result, purchase);
			mPurchaseListener = null;	// Reset listener
		}

		if (mListener != null) {
			for (final ListenerListItem listenerItem: mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onPurchaseCompleted(result, purchase);
					}
				});
			}
		}
	}

	public void consume(final Purchase purchase) {
		consume(purchase, null);
	}

	/**
	 * Stored now and fired from onPostExecute or from the not-setup branch.
	 */
	public void consume(final Purchase purchase, ConsumeListener listener) {
		mConsumeListener = listener;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				consumeImpl(purchase);
			}
		});
	}

	private void consumeImpl(final Purchase purchase) {
		// Claims the busy flag before the setup check; that branch clears it again before
		// reporting.
		flagStartAsync("consume");
		// Reset so a failure left from an earlier consume is not reported for this one.
		mConsumeFailurePurchase = null;

		if (!isSetupDone()) {
			flagEndAsync();
			PurchaseResult result = new PurchaseResult(ResultCode.RESULT_CLIENT_ERROR, 0, "PurchaseManager is not setup.");
			onConsumeCompleted(result, null);
			return;
		}

		new AsyncTask<Void, Void, PurchaseResult>() {
			@Override
			protected PurchaseResult doInBackground(Void... params) {
				PurchaseResult result = null;
				try {
					// A PurchaseException carries the result to report and marks this purchase as
					// the failed one; without it the result is success with code 0.
					consumeAsync(purchase);
				} catch (PurchaseException ex) {
					result = ex.getResult();
					mConsumeFailurePurchase = purchase;
				}
				flagEndAsync();
				return (result == null) 
						? new PurchaseResult(ResultCode.RESULT_SUCCESS.ordinal(), "consume successful.") : result;
			}
			@Override
			protected void onPostExecute(PurchaseResult result) {
				// Passes null on success and the purchase on failure, so listeners get a purchase
				// back only when it was not consumed.
				onConsumeCompleted(result, mConsumeFailurePurchase);
			}
		}.execute();
	}

	/**
	 * Throws PurchaseException with 107 for a missing token, the service's code for a rejected
	 * consume, or 101 for a RemoteException.
	 */
	private void consumeAsync(Purchase itemInfo) throws PurchaseException {
		checkSetupDone("consume");
		// Only in-app items are consumable; others are left untouched.
		if (!itemInfo.mItemType.equals("inapp")) {
			return;
		}

		try {
			String token = itemInfo.getToken();
			String sku = itemInfo.getSku();

			if (token == null || token.equals("")) {
				logError("Can't consume " + sku + ". No token.");
				throw new PurchaseException(107, 
						"PurchaseInfo is missing token for sku: " + sku + " " + itemInfo);
			}

			logDebug("Consuming sku: " + sku + ", token: " + token);
			int response = mService.consumePurchase(3, getPackageName(), token);
			if (response == 0) {
				logDebug("Successfully consumed sku: " + sku);
			} else {
				logDebug("Error consuming consuming sku " + sku + ". " + getResponseDesc(response));
				throw new PurchaseException(response, "Error consuming sku " + sku);
			}
		}
		catch (RemoteException e) {
			throw new PurchaseException(101, 
					"Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
		}
	}

	/**
	 * The second argument is the purchase that failed, or null when consumption succeeded.
	 */
	void onConsumeCompleted(final PurchaseResult result, final Purchase failurePurchase) {
		if (mConsumeListener != null) {
			mConsumeListener.onConsumeCompleted(result, failurePurchase);
			mConsumeListener = null;
		}

		if (mListener != null) {
			for (final ListenerListItem listenerItem: mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onConsumeCompleted(result, failurePurchase);
					}
				});
			}
		}
	}
	
	private Context getContext() {
		// Dereferences the weak reference directly, so it needs the activity to still be alive.
		return mRefActivity.get().getApplicationContext();
	}

	private Activity getActivity() {
		return mRefActivity.get();
	}

	private String getPackageName() {
		return mRefActivity.get().getPackageName();
	}

	private void runOnUiThread(final Runnable runnable) {
		Activity activity = mRefActivity.get();
		activity.runOnUiThread(runnable);
	}

	/**
	 * A GLSurfaceView queues the task on its render thread; otherwise it runs on the UI thread,
	 * and it is dropped when the activity is gone.
	 */
	private void runOnTargetThread(GLSurfaceView glView, final Runnable runnable) {
		if (glView != null) {
			glView.queueEvent(runnable);	// Added task to target GLSurfaceView thread.
		} else {	// UI thread of platform.
			if (getActivity() != null)
				getActivity().runOnUiThread(runnable);
		}		
	}

	/**
	 * Checks that setup was done; if not, throws an exception.
	 */
	void checkSetupDone(String operation) {
		// Throws rather than reporting through a listener, so callers reach it only after their
		// own setup check has passed.
		if (!mSetupDone) {
			logError("Illegal state for operation (" + operation + "): PurchaseManager is not set up.");
			throw new IllegalStateException(
					"PurchaseManager is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Allows one flagged operation at a time; a second start before flagEndAsync throws
	 * IllegalStateException naming both operations.
	 */
	void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another " + 
					"async operation(" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	int getResponseCodeFromIntent(Intent i) {
		// A missing response code counts as 0 (OK); Integer and Long are both accepted and any
		// other type throws.
		Object responseCode = i.getExtras().get("RESPONSE_CODE");

		int code;
		if (responseCode == null) {
			logError("Intent with no response code, assuming OK (known issue)");
			return 0;
		}
		if (responseCode instanceof Integer) {
			code = (Integer) responseCode;
		} else if (responseCode instanceof Long) {
			// A Long is narrowed to int; values in int range keep their value.
			code = (int) ((Long) responseCode).longValue();
		} else {
			logError("Unexpected type for intent response code.");
			logError(responseCode.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: "
						+ responseCode.getClass().getName());
		}

		return code;
	}

	int getResponseCodeFromBundle(Bundle bundle) {
		// Follows the same rules as the intent version: null means OK, Integer or Long is read,
		// anything else throws.
		Object responseCode = bundle.get("RESPONSE_CODE");

		int code;
		if (responseCode == null) {
			logDebug("Bundle with null response code, assuming OK (known issue)");
			return 0;
		}
		if (responseCode instanceof Integer) {
			code = (Integer) responseCode;
		} else if (responseCode instanceof Long) {
			code = (int) ((Long) responseCode).longValue();
		} else {
			logError("Unexpected type for bundle response code.");
			logError(responseCode.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: "
					+ responseCode.getClass().getName());
		}

		return code;
	}

	/**
	 * Maps a code to display text; codes above 100 index internal_msgs by code minus 100, so 107
	 * gives "-1007:Missing token".
	 */
	static String getResponseDesc(int code) {
		String server_msgs[] = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/"
				+"6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String internal_msgs[] = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
				+"-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+"-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
				+"-1010:Invalid consumption attempt").split("/");

		String s;
		// Internal codes start above 100; lower codes are billing service responses.
		if (code > 100) {
			// 101 gives index 1 ("-1001:Remote exception during initialization"); codes past the
			// table's end, such as 111, give "111:Unknown Purchase Error".
			int index = code - 100;
			if (index >= 0 && index < internal_msgs.length) s = internal_msgs[index];
			else s = String.valueOf(code) + ":Unknown Purchase Error";
		} else {
			// Codes 0 to 8 index server_msgs directly, so 5 gives "5:Developer Error"; negatives
			// and codes 9 to 100 give, for example, "-1:Unknown".
			if (code >= 0 && code < server_msgs.length) s = server_msgs[code];
			else s = String.valueOf(code) + ":Unknown";
		}

		return s;
	}

	/**
	 * All three log helpers write under the "Platform" tag.
	 */
	void logDebug(String msg) {
		NPLog.d("Platform", msg);
	}

	void logError(String msg) {
		NPLog.e("Platform", msg);
	}

	void logWarn(String msg) {
		NPLog.w("Platform", msg);
	}

}
