package swipe;

/**
 * Stand-in for swipemenulistview's menu creator (not served here): fills the menu of a row.
 */
public interface SwipeActionMenuCreator {
    void create(SwipeActionMenu menu);
}
