package com.google.android.gms.games;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' games client: keeps the account the player consented with
 * (until sign-out), each account's unlocked achievements and its best score per leaderboard.
 * Consent is the account screen of getSignInIntent, answered to the host activity.
 */
public class GamesClient {
    public static String consentedAccount;
    public static final Map<String, Set<String>> unlocked = new HashMap<String, Set<String>>();
    public static final Map<String, Map<String, Long>> scores = new HashMap<String, Map<String, Long>>();
    private String mAccount;

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
    }

    /** Connects silently when an account has consented; true when connected. */
    public boolean connect() {
        mAccount = consentedAccount;
        return isConnected();
    }

    /** Connects with the account the player just picked on the sign-in screen. */
    public void connect(String accountName) {
        consentedAccount = accountName;
        connect();
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    public void disconnect() {
        mAccount = null;
    }

    public void signOut() {
        consentedAccount = null;
        disconnect();
    }

    public String getCurrentAccountName() {
        return mAccount;
    }

    /** Lists the unlocked achievements, with status 0 (ok). */
    public void loadAchievements(OnAchievementsLoadedListener listener, boolean forceReload) {
        List<Achievement> list = new ArrayList<Achievement>();
        for (String id : achievements()) {
            list.add(new Achievement(id, Achievement.STATE_UNLOCKED));
        }
        listener.onAchievementsLoaded(0, new AchievementBuffer(list));
    }

    public void unlockAchievement(String id) {
        achievements().add(id);
    }

    /** Keeps the highest score submitted to each leaderboard. */
    public void submitScore(String leaderboardId, long score) {
        Map<String, Long> best = scores.get(mAccount);
        if (best == null) {
            scores.put(mAccount, best = new HashMap<String, Long>());
        }
        Long old = best.get(leaderboardId);
        best.put(leaderboardId, old == null ? score : Math.max(old, score));
    }

    public Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    public Intent getAllLeaderboardsIntent() {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    private Set<String> achievements() {
        Set<String> set = unlocked.get(mAccount);
        if (set == null) {
            unlocked.put(mAccount, set = new LinkedHashSet<String>());
        }
        return set;
    }
}
