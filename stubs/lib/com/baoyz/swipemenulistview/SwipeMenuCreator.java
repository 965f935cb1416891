package com.baoyz.swipemenulistview;

/**
 * Stand-in for swipemenulistview's menu creator (not served here): fills the menu of a row.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
