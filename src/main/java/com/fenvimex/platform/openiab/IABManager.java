package com.fenvimex.platform.openiab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.AmazonAppstore;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

/**
 * IAB Manager
 */
public class IABManager implements FenvimexPlatform.OnActivityResultListener {

	/**
	 * Consumed purchase save key
	 */
	static final String PREF_CONSUMED_PURCHASE = "CONSUMED_PURCHASE";

	/**
	 * GetSkuDetails and Purchase error code
	 */
	public enum ResultCode {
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
	 * InAppBilling support listener.
	 * Callbacks run on the UI thread, or on the OpenGL thread when registered
	 * with a {@link GLSurfaceView}.
	 */
	@SuppressWarnings("unused")
	public static interface Listener {
		/**
		 * Setup is complete.
		 * 
		 * @param result
		 *            {@link IABResult} object.
		 */
		void onSetupCompleted(IABResult result);

		/**
		 * SKU list load is complete.
		 * 
		 * @param result
		 *            {@link IABResult} object.<br>
		 * @param skuList
		 *            {@link SkuDetails} list.
		 * @param invalidSkuList
		 *            {@link String} list.<br>
		 *            ex) When sku is not uploaded on Google Play
		 */
		void onSkuDetailCompleted(IABResult result,
				List<SkuDetails> skuList,
				List<String> invalidSkuList);

		/**
		 * Query Purchases is complete.
		 * 
		 * @param result
		 *            {@link IABResult} object.<br>
		 * @param purchaseList
		 *            {@link Purchase} list.
		 */
		void onQueryPurchasesCompleted(IABResult result,
				List<Purchase> purchaseList);

		/**
		 * Purchase is complete.
		 * 
		 * @param result
		 *            {@link IABResult} object.<br>
		 * @param purchase
		 *            {@link Purchase} object.
		 */
		void onPurchaseCompleted(IABResult result, Purchase purchase);

		/**
		 * Consume is complete.
		 * 
		 * @param result
		 *            {@link IABResult} object.<br>
		 * @param purchase
		 *            {@link Purchase} object.
		 */
		void onConsumeCompleted(IABResult result, Purchase purchase);
	}

	/**
	 * {@link WeakReference} of {@link android.app.Activity} instance.<br>
	 * Protect against leakage
	 */
	WeakReference<Activity> mRefActivity = null;

	/**
	 * {@link IABManager} singleton instance.
	 */
	static IABManager sInstance = null;

	/**
	 * Helper to communicate with store inventory.
	 */
	private OpenIabHelper mHelper;

	/**
	 * {@link Listener} list.
	 */
	private List<ListenerListItem> mListener;

	/**
	 * SKU detail list.<br>
	 * Until calling "querySkuDetails" that has no value.
	 */
	private List<SkuDetails> mSkuDetails;

	/**
	 * Purchased item list.<br>
	 * Set by "querySkuDetails" and "purchase".
	 */
	private List<Purchase> mPurchasedList;

	/**
	 * ConsumeManagement flag.
	 */
	private boolean mConsumeManagementOnClient;

	/**
	 * {@link IABManager} constructor
	 * 
	 * @param activity
	 *            {@link android.app.Activity} instance.
	 */
	public IABManager(Activity activity) {
		mHelper = null;
		mSkuDetails = null;
		mPurchasedList = null;
		mConsumeManagementOnClient = false;
		// Held weakly so the manager does not keep the activity alive. Once the activity is
		// collected, getActivity() returns null.
		mRefActivity = new WeakReference<Activity>(activity);
		mListener = new ArrayList<IABManager.ListenerListItem>();
	}

	/**
	 * Get instance of {@link IABManager}
	 * 
	 * @return singleton {@link IABManager} instance.
	 */
	public static IABManager sharedInstance() {
		// Bound to the activity current at the first call; later calls return the same instance.
		if (sInstance == null) {
			Activity activity = FenvimexPlatform.getActivity();
			sInstance = new IABManager(activity);
		}

		return sInstance;
	}

	/**
	 * Register {@link Listener}
	 * @param listener
	 *            {@link Listener} to registered.
	 */
	public void register(Listener listener) {
		register(listener, null);
	}
	
	/**
	 * Register {@link Listener}
	 * @param listener
	 *            {@link Listener} to registered.
	 * @param glView
	 * 			  {@link GLSurfaceView} instance.
	 *            <br> If use GLSurfaceView, callback called by OpenGL thread.
	 */
	public void register(Listener listener, GLSurfaceView glView) {
		// check duplicate
		for (ListenerListItem item : mListener) {
			// Compared by identity. Registering the same listener again keeps its first
			// GLSurfaceView.
			if (item.mListener == listener) {
				return;
			}
		}

		// register
		ListenerListItem item = new ListenerListItem(listener, glView);
		mListener.add(item);
	}

	/**
	 * Unregister {@link Listener}
	 * 
	 * @param listener
	 *            User setted {@link Listener} to unregistered.
	 */
	public void unregister(Listener listener) {
		// The break ends iteration right after the removal, so the for-each never advances over
		// the modified list.
		for (ListenerListItem item : mListener) {
			if (item.mListener == listener) {
				mListener.remove(item);
				break;
			}
		}
	}

	/**
	 * Get SKU Info<br>
	 * Valid only after "querySkuDetails" is completed.
	 * 
	 * @param sku
	 *            ID to get Info
	 * @return {@link SkuDetails} object.
	 */
	public SkuDetails getSkuDetails(String sku) {

		// Meaningful only after querySkuDetails has completed. An exact sku match is required;
		// otherwise the result is null.
		for (SkuDetails skuDetail : mSkuDetails) {
			if (skuDetail.getSku().equals(sku)) {
				return skuDetail;
			}
		}

		return null;
	}

	/**
	 * Matches on the whole original JSON, not the sku.
	 */
	Purchase getPurchase(String originalJson) {

		if (mPurchasedList != null) {

			for (Purchase purchase : mPurchasedList) {

				if (purchase.getOriginalJson().equals(originalJson)) {
					return purchase;
				}
			}
		}

		return null;
	}

	/**
	 * Setup OpenIab on the UI thread.
	 */
	public void setup() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each listed store also sets mConsumeManagementOnClient to false, so writeConsume
				// and the filtering in checkConsume are never active.
				OpenIabHelper.Options opts = new OpenIabHelper.Options();

				// create store options
				switch (FenvimexPlatform.getConfig().getStoreType()) {
				case google_play: {
					opts.storeKeys = new HashMap<String, String>();
					String publicKey = FenvimexPlatform.getConfig().getBase64EncodedPublicKey();
					// The Google Play key goes into both storeKeys and the GooglePlay store
					// instance.
					opts.storeKeys.put("com.google.play", publicKey);
					opts.availableStores = new ArrayList<>();
					opts.availableStores.add(new GooglePlay(getActivity(), publicKey));
					mConsumeManagementOnClient = false;
					break;
				}
				case softbank: {
					opts.verifyMode = 2;
					mConsumeManagementOnClient = false;
					break;
				}
				case amazon: {
					opts.storeKeys = new HashMap<String, String>();
					opts.availableStores = new ArrayList<>();
					// This Amazon store reports billing as available for any package.
					opts.availableStores.add(new AmazonAppstore(getActivity()){
						@Override
						public boolean isBillingAvailable(String packageName) {
							return true;
						}
					});
					mConsumeManagementOnClient = false;
					break;
				}
				default: {
					onSetupFinished(new IABResult(ResultCode.RESULT_CLIENT_ERROR, "unknown store."));
					break;
				}
				}

				mHelper = new OpenIabHelper(getActivity(), opts);
				// A successful setup maps to RESULT_SUCCESS; any other outcome maps to
				// RESULT_INAPP_UNAVAILABLE.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						onSetupFinished(new IABResult(result.isSuccess()
								? ResultCode.RESULT_SUCCESS : ResultCode.RESULT_INAPP_UNAVAILABLE, result));
					}
				});
			}
		});
	}

	/**
	 * Setup complete.<br>
	 * Notify this to listener
	 * 
	 * @param result
	 *            Setup operation result
	 */
	private void onSetupFinished(final IABResult result) {

		// Each listener runs on its GL thread when registered with a view, and on the UI thread
		// otherwise.
		if (mListener != null) {
			for (final ListenerListItem listenerItem : mListener) {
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
	 * Request to get the SKU information
	 * 
	 * @param skuList
	 *            Request SKU list
	 */
	public void querySkuDetails(final List<String> skuList) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passing true fetches SKU details for skuList. Skus absent from the inventory, or
				// every sku when inv is null, go to the invalid list. Example: query [a, b] with
				// only a known gives details [a] and invalid [b].
				mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {

						mSkuDetails = new ArrayList<SkuDetails>();
						List<String> invalidSkuList = new ArrayList<String>();

						for (String sku : skuList) {
							SkuDetails skuDetail;
							if ( inv == null || (skuDetail = inv.getSkuDetails(sku)) == null) {
								invalidSkuList.add(sku);
								continue;
							}
							
							mSkuDetails.add(skuDetail);
						}

						// Purchases are cached here, and later queryPurchases calls answer from
						// this cache without contacting the store.
						mPurchasedList = (inv != null ? inv.getAllPurchases() : null);

						final IABResult iabResult = new IABResult(result);

						if (mListener != null) {
							for (final ListenerListItem listenerItem : mListener) {
								runOnTargetThread(listenerItem.mGLView, new Runnable() {
									@Override
									public void run() {
										listenerItem.mListener.onSkuDetailCompleted(iabResult, mSkuDetails, invalidSkuList);
									}
								});
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Request purchased information.
	 */
	public void queryPurchases() {
		
		// On a cache hit the result is success with an empty message, and listeners are still
		// dispatched to their own threads.
		if (mPurchasedList != null) {
			onQueryPurchasesFinished(new IABResult(ResultCode.RESULT_SUCCESS, ""), mPurchasedList);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// Passing false queries purchases only. The result is not cached, so
					// mPurchasedList stays null.
					mHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							onQueryPurchasesFinished(new IABResult(result), inv != null ? inv.getAllPurchases() : null);
						}
					});
				}
			});
		}
	}

	/**
	 * Query of purchases is complete, notify this to listener
	 * 
	 * @param resultCode
	 *            Query operation result.
	 * @param purchases
	 *            Purchased items.
	 */
	private void onQueryPurchasesFinished(IABResult resultCode, List<Purchase> purchases) {
		final IABResult iabResult = resultCode;
		// Listeners receive the list after checkConsume filtering.
		final List<Purchase> notConsumedPurchaseList = checkConsume(purchases);

		if (mListener != null) {
			for (final ListenerListItem listenerItem : mListener) {
				runOnTargetThread(listenerItem.mGLView, new Runnable() {
					@Override
					public void run() {
						listenerItem.mListener.onQueryPurchasesCompleted(iabResult, notConsumedPurchaseList);
					}
				});
			}
		}
	}

	/**
	 * Request purchase item. Item ID(sku) is required.
	 * 
	 * @param sku
	 *            Purchase target Item ID
	 */
	public void purchase(final String sku) {
		purchase(sku, null);
	}
	
	/**
	 * Request purchase item. Item ID(sku) is required.
	 * 
	 * @param sku
	 *            Purchase target Item ID
	 */
	public void purchase(final String sku, final String developerPayload) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Registered before the flow starts so the activity result reaches the helper. It
				// is removed in onActivityResultImpl once handled.
				FenvimexPlatform.setOnActivityResultListener(IABManager.this);

				mHelper.launchPurchaseFlow(getActivity(), sku, 10203, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						Purchase finalPurchase = parsePurchase(purchase);

						// A paid purchase replaces the cache with a one-element list holding it,
						// discarding what querySkuDetails stored.
						if (finalPurchase != null) {
							mPurchasedList = new ArrayList<Purchase>();
							mPurchasedList.add(finalPurchase);
						}

						final IABResult iabResult = new IABResult(result);

						if (mListener != null) {
							for (final ListenerListItem listenerItem : mListener) {
								runOnTargetThread(listenerItem.mGLView, new Runnable() {
									@Override
									public void run() {
										listenerItem.mListener.onPurchaseCompleted(iabResult, finalPurchase);
									}
								});
							}
						}
					}
				}, developerPayload);
			}
		});
	}

	/**
	 * Request to consume item.
	 * 
	 * @param purchase
	 *            Target consume item's {@link Purchase}.
	 */
	public void consume(final Purchase purchase) {
		// Runs on the caller's thread, not posted to the UI thread. The consumed record is written
		// before the store answers.
		if (mConsumeManagementOnClient) {
			writeConsume(purchase);
		}
		mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase consumedPurchase, IabResult result) {
				Purchase purchase = parsePurchase(consumedPurchase);
				
				final IABResult iabResult = new IABResult(result);
				// On success listeners receive null as the purchase; on failure they receive the
				// parsed purchase.
				final Purchase finalPurchase = (result.isSuccess() ? null : purchase);

				if (result.isSuccess() && mPurchasedList != null) {
					mPurchasedList.remove(purchase);
				}

				if (mListener != null) {
					for (final ListenerListItem listenerItem : mListener) {
						runOnTargetThread(listenerItem.mGLView, new Runnable() {
							@Override
							public void run() {
								listenerItem.mListener.onConsumeCompleted(iabResult, finalPurchase);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Amazon only: token, order id and item type are copied from the original JSON into the same
	 * object, which is returned. A missing key stops the copying, so one without "itemType" leaves
	 * token and order id set.
	 */
	private Purchase parsePurchase(Purchase purchase) {
		if (purchase != null && purchase.getOriginalJson() != null) {
			NPConfig config = FenvimexPlatform.getConfig();
			if (config != null) {
				if (config.getStoreType() == NPConst.StoreType.amazon) {
					try {
						JSONObject json = new JSONObject(purchase.getOriginalJson());
						String purchaseToken = json.getString("purchaseToken");
						purchase.setToken(purchaseToken);
						String orderId = json.getString("orderId");
						purchase.setOrderId(orderId);
						String itemType = json.getString("itemType");
						purchase.setItemType(itemType);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return purchase;
	}

	private void writeConsume(Purchase mPurchase) {
		SharedPreferences pref = getActivity().getSharedPreferences(PREF_CONSUMED_PURCHASE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// One entry per sku. Consuming the same sku again overwrites the stored JSON.
		edit.putString(mPurchase.getSku(), mPurchase.getOriginalJson());
		edit.commit();
	}

	/**
	 * Filter out purchases recorded as consumed.
	 * @param purchaseList Purchased item list.
	 * @return unconsumed {@link Purchase} list.
	 */
	private List<Purchase> checkConsume(List<Purchase> purchaseList) {
		List<Purchase> finalPurchaseList = purchaseList;

		if (mConsumeManagementOnClient) {
			SharedPreferences pref = getActivity().getSharedPreferences(PREF_CONSUMED_PURCHASE, Context.MODE_PRIVATE);

			List<Purchase> list = new ArrayList<Purchase>();
			// A purchase is kept unless its JSON equals the JSON saved for its sku, and purchases
			// with null JSON are dropped. With the flag off, the input list is returned unchanged.
			for (Purchase mPurchase : purchaseList) {
				mPurchase = parsePurchase(mPurchase);
				String json = mPurchase.getOriginalJson();
				String savedJson = pref.getString(mPurchase.getSku(), null);
				if (json != null) {
					if (!json.equals(savedJson)) {
						list.add(mPurchase);
					}
				}
			}

			finalPurchaseList = list;
		}

		return finalPurchaseList;
	}

	/**
	 * Get {@link Activity} instance.
	 * 
	 * @return {@link Activity} instance. If not set, return null.
	 */
	private Activity getActivity() {
		return mRefActivity.get();
	}
	
	private void runOnUiThread(Runnable runnable) {
		Activity activity = getActivity();
		activity.runOnUiThread(runnable);
	}
	
	private void runOnTargetThread(GLSurfaceView glView, Runnable runnable) {
		if(glView != null) {
			// queueEvent runs the callback on the GL thread.
			glView.queueEvent(runnable);
		} else {
			Activity activity = getActivity();
			activity.runOnUiThread(runnable);
		}
	}

	@Override
	public boolean onActivityResultImpl(int requestCode, int resultCode, Intent intent) {
		
		// Returns true only when the helper handled the result. Only then is this listener
		// removed, so unrelated results leave it in place.
		if (mHelper.handleActivityResult(requestCode, resultCode, intent)) {
			FenvimexPlatform.removeOnActivityResultListener(this);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Pairs a listener with its optional GL view, which picks the thread its callbacks run on.
	 */
	private class ListenerListItem {
		public Listener mListener;
		public GLSurfaceView mGLView;
		
		public ListenerListItem(Listener listener, GLSurfaceView glView) {
			mListener = listener;
			mGLView = glView;
		}
	}
}
