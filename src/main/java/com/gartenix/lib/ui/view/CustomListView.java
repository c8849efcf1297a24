/*
 * A ListView with a pull-to-refresh header and a load-more footer, each a single text row added
 * once in the constructor. Touch handling tracks the Y of the press. Pulling down at the top shows
 * the header, and releasing at least 60 dp down fires the refresh listener. An upward drag ending
 * at the last row, or a tap on the footer, fires the load listener. The refreshing and loading
 * flags block repeats until the owner calls onRefreshComplete or onLoadMoreComplete.
 */
package com.gartenix.lib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListView extends ListView {
    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final TextView headerText, footerText;
    private final int pullDistance;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadListener;
    private boolean canRefresh = true, canLoadMore = true, refreshing, loading;
    /**
     * -1 means no press recorded; a move without a prior down starts tracking from its own Y.
     */
    private float downY = -1;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60 dp in pixels, for example 180 px at density 3.0.
        pullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerText = rowText(context);
        footerText = rowText(context);
        // Header and footer are added before any adapter is set and are not selectable.
        addHeaderView(wrap(context, headerText), null, false);
        addFooterView(wrap(context, footerText), null, false);
        footerText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                loadMore();
            }
        });
        updateFooter();
    }

    private static TextView rowText(Context context) {
        TextView t = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad, pad, pad);
        t.setGravity(android.view.Gravity.CENTER);
        // Both rows start hidden and are shown only when needed.
        t.setVisibility(GONE);
        return t;
    }

    private static View wrap(Context context, TextView text) {
        LinearLayout box = new LinearLayout(context);
        box.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return box;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadListener(OnLoadMoreListener listener) {
        loadListener = listener;
        updateFooter();
    }

    public void setCanRefresh(boolean can) {
        canRefresh = can;
    }

    public void setCanLoadMore(boolean can) {
        canLoadMore = can;
        updateFooter();
    }

    public void onRefreshComplete() {
        refreshing = false;
        headerText.setVisibility(GONE);
    }

    public void onLoadMoreComplete() {
        loading = false;
        updateFooter();
    }

    private void updateFooter() {
        footerText.setText(loading ? "正在加载..." : "加载更多");
        // The footer shows only when loading more is allowed and a listener exists.
        footerText.setVisibility(canLoadMore && loadListener != null ? VISIBLE : GONE);
    }

    private void loadMore() {
        // Also skipped while a refresh runs, so the two never overlap.
        if (!canLoadMore || loadListener == null || loading || refreshing) return;
        loading = true;
        updateFooter();
        loadListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0) downY = ev.getY();
                // Only a downward pull while the first row is at the top shows the header. Its
                // text switches once the pull reaches pullDistance.
                if (canRefresh && refreshListener != null && !refreshing && getFirstVisiblePosition() == 0 && ev.getY() - downY > 0) {
                    headerText.setVisibility(VISIBLE);
                    headerText.setText(ev.getY() - downY >= pullDistance ? "松开刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release with no recorded press counts as no movement.
                float dy = downY < 0 ? 0 : ev.getY() - downY;
                downY = -1;
                // A visible header outside a refresh means a pull is in progress. Only an
                // ACTION_UP past the threshold refreshes; a shorter pull or a cancel hides the
                // header.
                if (!refreshing && headerText.getVisibility() == VISIBLE) {
                    if (dy >= pullDistance && ev.getAction() == MotionEvent.ACTION_UP) {
                        refreshing = true;
                        headerText.setText("正在刷新...");
                        refreshListener.onRefresh();
                    } else {
                        headerText.setVisibility(GONE);
                    }
                } else if (dy < 0 && getLastVisiblePosition() >= getCount() - 1) {
                    loadMore();
                }
                break;
        }
        // The base class still scrolls and clicks on every event.
        return super.onTouchEvent(ev);
    }
}
