/*
 * Keeps static, weakly held references to the main activity and a root FrameLayout, and uses them
 * to place the chat SDK's badge view and open its chat screens. initalize must run before setup,
 * which then adds the badge hidden. showBadgeButton, hideBadgeButton and the chat openers post
 * their view work to the activity's UI thread. mIsLobiChatOpen is set whenever a chat screen is
 * opened and is cleared only by clearChatViewOpenFlag.
 */
package com.fenvimex.miramolla;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.melvodor.nakamap.sdk.Nakamap;
import com.melvodor.nakamap.sdk.view.NakamapBadgeView;
import com.fenvimex.platform.NPLog;

import java.lang.ref.WeakReference;

public class LobiChatManager {
	static WeakReference<Activity> mRefActivity = null;
	static NakamapBadgeView mBadgeView = null;
	static WeakReference<FrameLayout> mRefRootView = null;
	static boolean mIsLobiChatOpen = false;
	
	public static void initalize(Activity mainActivity, FrameLayout rootView){
		mRefActivity = new WeakReference<Activity>(mainActivity);
		mRefRootView = new WeakReference<FrameLayout>(rootView);
	}
	
	public static void setup(final String accountBaseName){
		if(mRefActivity!=null && mRefActivity.get()!=null
				&& mRefRootView!=null && mRefRootView.get()!=null){
			// The checks above run on the caller's thread, while the SDK call and the view
			// creation happen on the UI thread.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Activity activity = mRefActivity.get();
					Nakamap.sharedClient().setNewAccountBaseName(accountBaseName);
					
					FrameLayout rootView = mRefRootView.get();
					if(rootView != null){
						mBadgeView = new NakamapBadgeView(activity.getApplicationContext());
						// Added hidden but laid out, so showBadgeButton knows its size.
						mBadgeView.setVisibility(View.INVISIBLE);
						rootView.addView(mBadgeView, new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
					}
				}
			});
		}else{
			NPLog.e("Platform", "LobiChatManager.setup(); LobiChatManager is not initialized.");
		}
	}
	
	/**
	 * Work is dropped silently when no activity was registered or the activity has been collected.
	 */
	private static void runOnUiThread(Runnable r){
		if(mRefActivity != null){
			Activity a = mRefActivity.get();
			if(a != null){
				a.runOnUiThread(r);
			}
		}
	}
	
	/**
	 * The ratios place the badge within the free space: with a root 1080 wide and a badge 120
	 * wide, xRatio 0.5 gives x 480, and 1.0 puts the badge's right edge at the root's right edge.
	 */
	static void showBadgeButton(final float xRatio, final float yRatio){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(mBadgeView != null){
					mBadgeView.setVisibility(View.VISIBLE);
					int availableWidth = mRefRootView.get().getWidth() 
							- mBadgeView.getWidth();
					int availableHeight = mRefRootView.get().getHeight() 
							- mBadgeView.getHeight();
					
					mBadgeView.setX(availableWidth * xRatio);
					mBadgeView.setY(availableHeight * yRatio);
				}
			}
		});
	}
	
	static void hideBadgeButton(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(mBadgeView != null){
					mBadgeView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public static void showChatView(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mIsLobiChatOpen = true;
				Nakamap.showChatView();
			}
		});
	}
	
	static void showGroupChatView(final String groupId, final String groupName) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mIsLobiChatOpen = true;
				Nakamap.openChatWithGroupID(groupId, groupName);
			}
		});
	}
	
	/**
	 * True from the first chat opened until clearChatViewOpenFlag; nothing here resets it when the
	 * chat closes.
	 */
	static boolean isChatViewOpen() {
		return mIsLobiChatOpen;
	}
	
	static void clearChatViewOpenFlag() {
		mIsLobiChatOpen = false;
	}
}
