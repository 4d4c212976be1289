// Stand-in for Android-PullToRefresh's PullToRefreshListView (com.handmark.pulltorefresh.library), which is
// not served: the pull-to-refresh wrapper of a ListView. The ListView carries the id @android:id/list, so a
// ListFragment whose layout holds this view finds it as its list.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // Built without attrs; the library passes the layout's attributes to its ListView.
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        return listView;
    }
}
