/*
 * Badge view that shows the shared Nakamap client's unread count and opens its chat screen on tap.
 * While attached it listens for token and new-message broadcasts: a token starts the unread
 * observer, and a new message plays an out animation, refreshes the count and plays an in
 * animation. Taps are refused during animations and enabled only when an in animation ends, so the
 * badge ignores taps until a focus-gain or message animation has finished. A tap stops the
 * observer and opens the chat once its out animation ends, and regaining window focus starts the
 * observer again.
 */
package com.melvodor.nakamap.sdk.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.nakamap.sdk.Nakamap;
import com.melvodor.nakamap.sdk.cm;

public final class NakamapBadgeView extends FrameLayout {
    
    /**
     * Held in a field so that the same instance registered on attach is the one unregistered on
     * detach; broadcasts reach it only while the view is in a window.
     */
    private final BroadcastReceiver unreadReceiver = new BroadcastReceiver() {        
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("access_token_fetched".equals(action)) {
                // トークン取得したので、フェッチ開始
                Nakamap.sharedClient().startUnreadObserver();
            }
            else if("received_new_message".equals(action)){
                // 未読バッジ数の更新、バッジ点滅アニメーション
                playUnreadAnimation();
            }
        }
    };
    
    /**
     * One shared instance, removed at the start of each animation and installed again only at the
     * end of an in animation, never in a constructor.
     */
    private final OnClickListener clickListener = new OnClickListener() {

        public final void onClick(View v) {
            // タップアニメーション
            final Animation outAnimation = AnimationUtils.loadAnimation(getContext(),
                    cm.a("anim", "lobisdk_badge_out"));
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                public final void onAnimationStart(final Animation animation) {
                }

                public final void onAnimationRepeat(final Animation animation) {
                }
                public final void onAnimationEnd(final Animation animation) {
                    // タップしたらチャット画面を表示する
                    Nakamap.showChatView();
                    NakamapBadgeView.this.getContext();
                }
            });
            // The observer is stopped right away, while opening the chat waits until the out
            // animation ends.
            startAnimation(outAnimation);
            // フェッチ停止
            NakamapBadgeView.stopObserver();
        }
    };
    
    /**
     * バッジの初期化をします。
     * @param context コンテキスト
     */
    public NakamapBadgeView(Context context) {
        // Delegates with no attributes and defStyle 0.
        this(context, null, 0);
    }

    /**
     * バッジの初期化をします。
     * @param context コンテキスト
     * @param attrs 属性
     */
    public NakamapBadgeView(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0.
        this(context, attrs, 0);
    }
    
    /**
     * The layout is inflated into this view before setBadgeValue looks up its text view, which
     * would not exist without it.
     */
    public NakamapBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(cm.a("layout", "lobisdk_badge_view"), this, true);
        
        setBadgeValue(Nakamap.sharedClient().badgeValue());
    }
    
    /**
     * テキストを設定します。
     * @param strValue バッジに表示するテキスト
     */
    public final void setBadgeValue(String strValue) {
        // バッジ上の未読件数変更系
        final TextView text = (TextView)findViewById(cm.a("id", "lobisdk_badge_unread_groups_text"));
        // The text view is looked up on every call, and the value is shown exactly as given, such
        // as "3" or "!".
        text.setText(strValue);
    }
    
    public static void stopObserver() {
        // Static and acting on the shared client, so it stops unread fetching for the client as a
        // whole rather than only for this view.
        Nakamap.sharedClient().stopUnreadObserver();
    }

    final void playUnreadAnimation() {
        // 未読アニメーション
        final Animation outAnimation = AnimationUtils.loadAnimation(getContext(),
                cm.a("anim", "lobisdk_badge_unread_out"));
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationStart(final Animation animation) {
                // タップを受け付けない
                NakamapBadgeView.this.setOnClickListener(null);
            }

            public final void onAnimationRepeat(final Animation animation) {
            }

            public final void onAnimationEnd(final Animation animation) {
                // 未読件数を再設定
                NakamapBadgeView.this.setBadgeValue(Nakamap.sharedClient().badgeValue());

                final Animation inAnimation = AnimationUtils.loadAnimation(getContext(),
                        cm.a("anim", "lobisdk_badge_unread_in"));
                inAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public final void onAnimationStart(final Animation animation) {
                    }
                    
                    public final void onAnimationRepeat(final Animation animation) {
                    }
                    
                    public final void onAnimationEnd(final Animation animation) {
                        // タップを受け付ける
                        NakamapBadgeView.this.setOnClickListener(clickListener);
                    }
                });
                
                startAnimation(inAnimation);
            }
        });
        
        startAnimation(outAnimation);
    }


    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Only these two actions reach unreadReceiver; broadcasts with any other action never
        // reach its onReceive.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("received_new_message");
        filter.addAction("access_token_fetched");
        
        NakamapBroadcastManager.getInstance(getContext()).registerReceiver(unreadReceiver, filter);
        // フェッチ開始
        Nakamap.sharedClient().startUnreadObserver();
        
        // 「!」なら0に設定
        if(Nakamap.isSignedIn()) 
        {
            final TextView text = (TextView)findViewById(cm.a("id", "lobisdk_badge_unread_groups_text"));
            // Only a signed-in user's "!" badge is reset to "0"; when no one is signed in, the
            // text is left as it is.
            if(text.getText().equals("!"))
            {
                setBadgeValue("0");
            }
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        // Reverses onAttachedToWindow: unregister, stop the observer, then let the superclass
        // detach.
        NakamapBroadcastManager.getInstance(getContext()).unregisterReceiver(unreadReceiver);
        // フェッチ停止
        Nakamap.sharedClient().stopUnreadObserver();
        
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time focus is gained, the count is refreshed and the badge scales in, with taps
        // blocked until the animation ends. The observer that a tap stopped runs again.
        if(hasFocus) {
            Nakamap.sharedClient().startUnreadObserver();
            setBadgeValue(Nakamap.sharedClient().badgeValue());
            
            // scaleアニメーション
            final Animation inAnimation = AnimationUtils.loadAnimation(getContext(),
                    cm.a("anim", "lobisdk_badge_in"));
            inAnimation.setAnimationListener(new Animation.AnimationListener() {
                public final void onAnimationStart(final Animation animation) {
                    NakamapBadgeView.this.setOnClickListener(null);
                }
                public final void onAnimationRepeat(final Animation animation) {
                }
                public final void onAnimationEnd(final Animation animation) {
                    NakamapBadgeView.this.setOnClickListener(clickListener);
                }
            });
            
            startAnimation(inAnimation);
        }
    }
}
