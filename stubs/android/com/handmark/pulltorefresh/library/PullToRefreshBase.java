// Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library), which is
// not served. Only what EventsFragment uses: a layout that wraps one refreshable view, calls its
// OnRefreshListener when a refresh is asked for (setRefreshing, the user's pull) and ends the refresh
// on onRefreshComplete. No pull gesture or header animation.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Told when the user asks for a refresh. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        // Only the refreshable view is added; the library also adds header and footer loading
        // layouts and reads its ptr attributes from attrs.
        addView(refreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Makes the wrapped view. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /** Asks for a refresh, as the user's pull does: the view is refreshing and the listener is told. */
    public final void setRefreshing() {
        if (refreshing) return;
        refreshing = true;
        if (onRefreshListener != null) onRefreshListener.onRefresh(this);
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Ends the refresh in progress. */
    public final void onRefreshComplete() {
        refreshing = false;
    }
}
