/*
 * Gives an ExpandableListView the same wiring as PullToRefreshCategoryListView: touches reach the
 * header first, and the caller's OnRefreshListener is wrapped as the header's Runnable.
 * performItemClick is not overridden, so a tap on the header row goes to ExpandableListView's own
 * handling.
 */
package com.dortario.hktbvalueoffer.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView with a pull-to-refresh header (PullToRefreshHeader) as its row 0, so flat
 * list positions are shifted by one (group positions are not).
 */
public class PullToRefreshListView extends ExpandableListView {
	/**
	 * Created in each constructor, so the header is added before any adapter is set.
	 */
	private PullToRefreshHeader mHeader;

	public PullToRefreshListView(Context context) {
		super(context);
		mHeader = new PullToRefreshHeader(this);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new PullToRefreshHeader(this);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHeader = new PullToRefreshHeader(this);
	}

	public void setOnRefreshListener(final OnRefreshListener onRefreshListener) {
		// A null listener clears the callback; a pull past the threshold then stays in the
		// refreshing state until onRefreshComplete is called.
		mHeader.setOnRefresh(onRefreshListener == null ? null : new Runnable() {
			public void run() {
				onRefreshListener.onRefresh();
			}
		});
	}

	/**
	 * Hides the header again once the caller has reloaded its data.
	 */
	public void onRefreshComplete() {
		mHeader.complete();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The header watches each event without consuming it, so group expansion and scrolling
		// work as usual.
		mHeader.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Called when the list is pulled down past its header and let go.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}
}
