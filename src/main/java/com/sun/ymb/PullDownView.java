/*
 * Wraps a ListView whose first row is a pull-to-refresh header and whose last row is a load-more
 * footer. onTouch follows a downward drag that starts at the top of the list and moves the header
 * by changing its top padding. On release it either calls onRefresh or hides the header again. The
 * footer calls onMore when tapped, or from onScroll near the end of the list when auto fetch is
 * enabled. mRefreshing and mFetchingMore stay set until the owner calls RefreshComplete or
 * notifyDidMore, and they block repeat requests until then.
 */
package com.sun.ymb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * a ListView with a header that refreshes when pulled down and released,
 * and a footer that loads more when tapped (or when the list's end is reached)
 */
public class PullDownView extends LinearLayout implements View.OnTouchListener, View.OnClickListener,
		AbsListView.OnScrollListener {

	/**
	 * Both callbacks are made from the touch, click or scroll handlers below, and neither is made
	 * again until the matching RefreshComplete or notifyDidMore call.
	 */
	public interface OnPullDownListener {
		void onRefresh();
		void onMore();
	}

	private ListView mListView;
	private View mHeadView;
	private ImageView mArrowImageView;
	private ProgressBar mHeadProgressBar;
	private TextView mTipsTextView;
	private View mFooterView;
	private TextView mFooterText;
	private ProgressBar mFooterLoading;
	private OnPullDownListener mOnPullDownListener;

	/**
	 * The header's natural height, measured once in the constructor; a top padding of -mHeadHeight
	 * hides the header fully and a padding of 0 shows it fully.
	 */
	private int mHeadHeight;
	private float mStartY;
	/**
	 * True while a drag that began with the header row visible is being followed; it is reset on
	 * every up or cancel event.
	 */
	private boolean mRecording = false;
	/**
	 * Set when a refresh starts and cleared only by RefreshComplete; while it is set, onTouch
	 * ignores every event.
	 */
	private boolean mRefreshing = false;
	private boolean mShowHeader = false;
	private boolean mShowFooter = false;
	private boolean mFetchingMore = false;
	private boolean mEnableAutoFetchMore = false;
	/**
	 * How many rows from the end the auto fetch starts; onScroll shows the arithmetic.
	 */
	private int mAutoFetchIndex = 1;

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeadView = inflater.inflate(R.layout.pull_down_head, null);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mHeadProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		// The header is measured with unspecified specs before any layout, so it reports the
		// height its content wants.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		setHeadTop(-mHeadHeight);

		mFooterView = inflater.inflate(R.layout.pulldown_footer, null);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pulldown_footer_text);
		mFooterLoading = (ProgressBar) mFooterView.findViewById(R.id.pulldown_footer_loading);
		mFooterView.setOnClickListener(this);
		setHideFooter();

		mListView = new ListView(context);
		// neither is an item: the rows of the adapter start at position 1
		mListView.addHeaderView(mHeadView, null, false);
		mListView.addFooterView(mFooterView, null, false);
		mListView.setOnTouchListener(this);
		mListView.setOnScrollListener(this);
		addView(mListView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mOnPullDownListener = listener;
	}

	public ListView getListView() {
		return mListView;
	}

	public void setShowHeader() {
		mShowHeader = true;
	}

	public void setShowFooter() {
		mShowFooter = true;
		mFooterText.setVisibility(View.VISIBLE);
		mFooterLoading.setVisibility(View.GONE);
	}

	/**
	 * Hides only the footer's text and spinner, so the footer row stays in the list; taps on it
	 * are ignored while mShowFooter is false.
	 */
	public void setHideFooter() {
		mShowFooter = false;
		mFooterText.setVisibility(View.GONE);
		mFooterLoading.setVisibility(View.GONE);
	}

	public void enableAutoFetchMore(boolean enable, int index) {
		mEnableAutoFetchMore = enable;
		mAutoFetchIndex = index;
	}

	/**
	 * The owner calls this when its refresh work is done; it restores the arrow and tip, hides the
	 * header and lets onTouch act again.
	 */
	public void RefreshComplete() {
		mRefreshing = false;
		mArrowImageView.setVisibility(View.VISIBLE);
		mHeadProgressBar.setVisibility(View.GONE);
		mTipsTextView.setText("下拉刷新");
		setHeadTop(-mHeadHeight);
	}

	public void notifyDidMore() {
		mFetchingMore = false;
		mFooterText.setVisibility(View.VISIBLE);
		mFooterLoading.setVisibility(View.GONE);
	}

	private void setHeadTop(int top) {
		mHeadView.setPadding(0, top, 0, 0);
	}

	/**
	 * mFetchingMore is raised and the spinner shown before onMore is called, so a scroll or tap
	 * during the load does not ask a second time.
	 */
	private void fetchMore() {
		mFetchingMore = true;
		mFooterText.setVisibility(View.GONE);
		mFooterLoading.setVisibility(View.VISIBLE);
		if (mOnPullDownListener != null) {
			mOnPullDownListener.onMore();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mFooterView && mShowFooter && !mFetchingMore) {
			fetchMore();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!mShowHeader || mRefreshing) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull starts only if the header row is the first visible position at the press;
			// otherwise ACTION_MOVE can start one later, once the list has scrolled back to the
			// top, and takes that point as the new start.
			mRecording = mListView.getFirstVisiblePosition() == 0;
			mStartY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mRecording && mListView.getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = event.getY();
			}
			if (mRecording) {
				// The cast binds to the distance before the halving, so the header moves half as
				// far as the finger: with a 60-pixel header, a 150.7-pixel drag gives 150 / 2 - 60
				// = 15, which is past 0, so the tip switches to the release text.
				int top = (int) (event.getY() - mStartY) / 2 - mHeadHeight;
				// An upward drag gives a top at or below -mHeadHeight and leaves the header where
				// it was.
				if (top > -mHeadHeight) {
					setHeadTop(top);
					mTipsTextView.setText(top >= 0 ? "松开刷新" : "下拉刷新");
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The choice depends on the padding set by the last move: 0 or more means the header
			// was pulled fully into view.
			if (mRecording && mHeadView.getPaddingTop() >= 0) {
				mRefreshing = true;
				setHeadTop(0);
				mArrowImageView.setVisibility(View.GONE);
				mHeadProgressBar.setVisibility(View.VISIBLE);
				mTipsTextView.setText("正在刷新...");
				if (mOnPullDownListener != null) {
					mOnPullDownListener.onRefresh();
				}
			} else {
				setHeadTop(-mHeadHeight);
			}
			mRecording = false;
			break;
		}
		// Always returns false, so the ListView still gets every event for its own scrolling and
		// clicks.
		return false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when fewer than mAutoFetchIndex rows lie past the last visible one: with 10 rows
		// (header, 8 ads, footer) and mAutoFetchIndex 1, the sum must reach 10, which means the
		// footer is in view; with mAutoFetchIndex 3, it must reach 8.
		if (mEnableAutoFetchMore && mShowFooter && !mFetchingMore
				&& firstVisibleItem + visibleItemCount >= totalItemCount - mAutoFetchIndex + 1) {
			fetchMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
