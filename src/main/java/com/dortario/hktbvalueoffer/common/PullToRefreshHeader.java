/*
 * Only setState moves between DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING, and it
 * sets the arrow, spinner and label for each state. onTouchEvent drives the state from the list's
 * touch stream. REFRESHING ends only through complete(), so moves and lifts change nothing until
 * the owner calls it.
 */
package com.dortario.hktbvalueoffer.common;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortario.hktbvalueoffer.R;

/**
 * The pull-to-refresh header that PullToRefreshCategoryListView and PullToRefreshListView put as
 * their row 0. It is hidden until the list, at its top, is pulled down; pulled further than the
 * header's height and let go, it runs the refresh and shows the refreshing label until complete.
 * The header sits in a wrapper so that, hidden, it takes no height.
 */
class PullToRefreshHeader {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private final ListView mList;
	private Runnable mOnRefresh;
	private View mRefreshView;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewText;
	private int mRefreshViewHeight;
	private int mState = DONE;
	/**
	 * -1 means there is no start point yet. ACTION_DOWN sets one, or the first move made while the
	 * list is at its top.
	 */
	private float mStartY = -1;

	PullToRefreshHeader(ListView list) {
		mList = list;
		FrameLayout header = new FrameLayout(list.getContext());
		// Inflated against the wrapper so it gets layout params, but not attached, then added to
		// the wrapper by hand.
		mRefreshView = LayoutInflater.from(list.getContext()).inflate(R.layout.pull_to_refresh_header, header, false);
		header.addView(mRefreshView);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		// Measured once with no constraints to get its natural height. That height is the fixed
		// pull threshold from then on.
		mRefreshView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mRefreshViewHeight = mRefreshView.getMeasuredHeight();
		list.addHeaderView(header);
		// Starts hidden, so the wrapper row takes no height.
		setState(DONE);
	}

	void setOnRefresh(Runnable onRefresh) {
		mOnRefresh = onRefresh;
	}

	/**
	 * Hides the header again once the caller has reloaded its data.
	 */
	void complete() {
		setState(DONE);
	}

	void onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mState == REFRESHING) {
				break;
			}
			// Half the finger's travel counts, measured from where the list was at its top.
			if (mList.getFirstVisiblePosition() != 0) {
				// A list scrolled away from its top drops the start point, so a pull counts only
				// from where the finger was when the list reached its top.
				mStartY = -1;
			} else if (mStartY < 0) {
				mStartY = y;
			} else {
				// For example, with a 60 px header, a finger 150 px below the start gives a pull
				// of 75, more than 60, so RELEASE_TO_REFRESH. At 100 px the pull is 50, so
				// PULL_TO_REFRESH. Above the start, the state is DONE.
				float pull = (y - mStartY) / 2;
				setState(pull <= 0 ? DONE : (pull > mRefreshViewHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			// A cancelled gesture never starts a refresh; it only hides the header, unless a
			// refresh is already running.
			if (mState == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				setState(REFRESHING);
				if (mOnRefresh != null) {
					// Runs on the UI thread inside the touch event, before the list handles the
					// lift.
					mOnRefresh.run();
				}
			} else if (mState != REFRESHING) {
				setState(DONE);
			}
			break;
		}
	}

	private void setState(int state) {
		mState = state;
		// GONE rather than INVISIBLE, so a hidden header leaves the wrapper row with no height.
		mRefreshView.setVisibility(state == DONE ? View.GONE : View.VISIBLE);
		mRefreshViewImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		// The arrow turns over once letting go would refresh.
		mRefreshViewImage.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		mRefreshViewProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == REFRESHING) {
			mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		} else if (state == RELEASE_TO_REFRESH) {
			mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
		} else {
			mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
		}
	}
}
