// Stand-in for SwipeMenuCreator of SwipeMenuListView (baoyz, com.baoyz.swipemenulistview), which is
// not served. Own code written from NotificationActivity's calls: fills the menu of one row view type.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
