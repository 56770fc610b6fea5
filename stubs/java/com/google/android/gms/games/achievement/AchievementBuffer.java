package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for Google Play services' achievement buffer: the loaded achievements until closed. */
public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> mList;

    public AchievementBuffer(List<Achievement> list) {
        mList = new ArrayList<Achievement>(list);
    }

    @Override
    public Iterator<Achievement> iterator() {
        return mList.iterator();
    }

    public void close() {
        mList.clear();
    }
}
