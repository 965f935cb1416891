/*
 * Process-wide singleton, created eagerly in a static field, holding one Activity reference that
 * each setActivity call replaces.
 */
package core;

import android.app.Activity;

/**
 * 表示中のアクティビティを保持する（MainActivity が onCreate で登録する）。
 */
public class ActivityHolder {
    private static final ActivityHolder instance = new ActivityHolder();

    private Activity activity;

    public static ActivityHolder getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
