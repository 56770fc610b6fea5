package com.google.android.gms.games.achievement;

/** Stand-in for Google Play services' callback of GamesClient.loadAchievements. */
public interface OnAchievementsLoadedListener {
    void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
