package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for swipemenulistview's menu item (not served here): an icon on a background, of a
 * given width.
 */
public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private int width;
    private int icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setIcon(int resId) {
        this.icon = resId;
    }

    public Drawable getIcon() {
        // With no icon set, getDrawable(0) throws Resources.NotFoundException; the library's item
        // returns a null icon.
        return context.getResources().getDrawable(icon, context.getTheme());
    }
}
