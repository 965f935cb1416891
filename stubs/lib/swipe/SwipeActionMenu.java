package swipe;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for swipemenulistview's row menu (not served here): the items shown beside a swiped row.
 */
public class SwipeActionMenu {
    private final List<SwipeActionItem> items = new ArrayList<>();

    public void addItem(SwipeActionItem item) {
        items.add(item);
    }

    public List<SwipeActionItem> getItems() {
        return items;
    }
}
