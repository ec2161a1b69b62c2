/*
 * A ListView with a pull-down header that starts a refresh and a footer spinner that pages in more
 * rows. onTouchEvent sizes the header from the drag and moves mCurrentState through PREPULLDWN,
 * PULLDOWN, RELEASE and REFRESHING; letting go in RELEASE starts a refresh. A refresh and a page
 * load each wait on an AsyncTask and then call the caller's listener on the UI thread. The caller
 * must then call onRefreshComplete to end whichever one is running.
 */
package cn.com.fenvabex.jee.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.util.ToastUtils;

public class PullToRefreshListView extends ListView implements
		AbsListView.OnScrollListener {

	private static final String TAG = "PullToRefreshListView";
	
	/**
	 * When null, the pull gesture is off and onTouchEvent hands every event straight to ListView.
	 */
	private OnRefreshListener mRefreshListener;

	private static final int RESISTANCE = 3;

	private static final int DURATION = 300;

	/**
	 * This is in dp; init turns it into mHeaderHeight, e.g. 60 at density 2.0 gives 120 px, the
	 * height a pull must pass to reach RELEASE.
	 */
	private static final int HEADER_HEIGHT = 60;
	private static final long MAX_CLICK_TIME = 500;
	private static final long MAX_LONG_CLICK_TIME = 1500;
	private static final float MAX_CLICK_DISTANCE = 20;

	private enum State {
		PREPULLDWN, PULLDOWN, RELEASE, REFRESHING
	}

	private enum Rotation {
		CLOCKWISE, ANTICLOCKWISE
	}

	private LayoutInflater mInflater;
	/**
	 * mHeaderView is the list item whose height is the visible pull. mHeader is its content, whose
	 * negative top margin keeps its bottom edge at the bottom of the pulled area.
	 */
	private RelativeLayout mHeader;
	private LinearLayout mHeaderView;
	private ImageView mImgArrow;
	private ProgressBar mProgressBarHeader;
	private TextView mTxtLastUpdateLabel;
	private TextView mTxtComment;
	private int mHeaderHeight;
	/**
	 * Reference point of the drag. Zero means unset, and move handling replaces it when it is
	 * unset or the finger moves up.
	 */
	private float mCurrentY;
	private float mCurrentX;
	private State mCurrentState;

	// 分页加载
	private int mCurrentScrollState;
	private boolean mIsLoadingMore = false;
	public boolean isLoadedAllData = false;
	private OnScrollListener mOnScrollListener;
	private OnLoadMoreListener mOnLoadMoreListener;
	private RelativeLayout mFooterView;
	private ProgressBar mProgressBarLoadMore;
	/**
	 * Top padding this list has added to the empty view, so each change shifts it only by the
	 * difference.
	 */
	private int emptyViewOldHeight = 0;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Pull to refresh的HEADER
		mInflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) mInflater.inflate(
				R.layout.pull_to_refresh_header, null);
		mHeader = (RelativeLayout) mHeaderView.findViewById(R.id.header);
		mImgArrow = (ImageView) mHeaderView.findViewById(R.id.arrow);
		mProgressBarHeader = (ProgressBar) mHeaderView
				.findViewById(R.id.pull_to_refresh_progress);
		mTxtLastUpdateLabel = (TextView) mHeaderView
				.findViewById(R.id.pull_to_refresh_updated_at);
		mTxtComment = (TextView) mHeaderView
				.findViewById(R.id.pull_to_refresh_text);

		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));

		mHeader.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		removeHeaderView(mHeaderView);
		addHeaderView(mHeaderView);

		// Height
		mHeaderHeight = (int) (HEADER_HEIGHT * getContext().getResources()
				.getDisplayMetrics().density);

		changeHeaderHeight(0);
		mTxtComment.setText(R.string.pull_to_refresh_pull_label);

		mCurrentState = State.PREPULLDWN;

		// 分页
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFooterView = (RelativeLayout) mInflater.inflate(
				R.layout.load_more_footer, this, false);
		mProgressBarLoadMore = (ProgressBar) mFooterView
				.findViewById(R.id.load_more_progressBar);
		removeFooterView(mFooterView);
		this.addFooterView(mFooterView);

		// This must go through super, because the override below only stores a listener to forward
		// to. The list itself takes the scroll events that drive paging.
		super.setOnScrollListener(this);
	}

	private boolean isPullRefresh() {
		return mCurrentState != State.PREPULLDWN;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (mRefreshListener == null) {
			return super.onTouchEvent(ev);
		} else {
			float newY;
			float newX;
			// While refreshing, every touch is consumed without reaching ListView, so the list
			// neither scrolls nor takes clicks.
			if (isRefreshing()) {
				return true;
			}
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mCurrentY = ev.getY();
				mCurrentX = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
				// Taps under 500 ms and long presses under 1500 ms, both within 20 px, pass
				// straight through so item clicks still work; one that opened the header closes it.
				boolean isClick = isClick(ev, mCurrentX, mCurrentY, ev.getX(),
						ev.getY());
				boolean isLongClick = isLongClick(ev, mCurrentX, mCurrentY, ev.getX(),
						ev.getY());
				// The reference is cleared here, so the move handling that follows re-seeds it one
				// pixel above this last position, which leaves a drag distance of 1.
				mCurrentX = 0;
				mCurrentY = 0;
				if ((isClick || isLongClick) && !isPullRefresh()) {
					return super.onTouchEvent(ev);
				}
				if (mCurrentState != State.REFRESHING) {
					// RELEASE means the header was pulled past mHeaderHeight; it animates to
					// exactly full height and the refresh task starts.
					if (mCurrentState == State.RELEASE) {
						mHeader.startAnimation(new ResizeHeaderAnimation(
								mHeaderHeight));
						startRefreshing();
					} else {
						mHeader.startAnimation(new ResizeHeaderAnimation(0));
						if(mCurrentState == State.PULLDOWN) {
							changeHeaderHeight(0);
						}
					}
				} else {
					mHeader.startAnimation(new ResizeHeaderAnimation(
							mHeaderHeight));
				}
				// falls through to the move handling
			case MotionEvent.ACTION_MOVE:
				newY = ev.getY();
				newX = ev.getX();
				// The reference stays put while the finger is at or below it and follows it
				// upward, so a pull is measured from the highest point reached.
				if (mCurrentY != 0 && mCurrentY - newY <= 0) {
					// onTouchEvent will not get any MotionEvent in
					// mCurrentY,mCurrentX
				} else {
					mCurrentY = newY - 1;
					mCurrentX = newX - 1;
					// in order to make sure can get MotionEvent in
					// onTouchEvent;
				}

				// This runs only with the header row first visible and a downward drag past the
				// touch slop. For example, 390 px of drag gives a 130 px header, which is over a
				// 120 px full height.
				if (getFirstVisiblePosition() == 0 && isAllowedToShowHeader(newY)) {
					changeHeaderHeight(getHeightWithScrollResistance(newY));
				}

				break;
			default:
				break;
			}
			return super.onTouchEvent(ev);

		}
	}

	private boolean isClick(MotionEvent event, float x1, float y1, float x2,
			float y2) {
		if (event != null) {
			// Both times belong to this gesture, so this is the press length. The distance is
			// taken from the reference point, which move handling may have shifted since the
			// press.
			long time = event.getEventTime() - event.getDownTime();
			float len = PointF.length(x1 - x2, y1 - y2);
			if (time < MAX_CLICK_TIME && len < MAX_CLICK_DISTANCE) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private boolean isLongClick(MotionEvent event, float x1, float y1,
			float x2, float y2) {
		if (event != null) {
			long time = event.getEventTime() - event.getDownTime();
			float len = PointF.length(x1 - x2, y1 - y2);
			if (time >= MAX_CLICK_TIME && time < MAX_LONG_CLICK_TIME
					&& len < MAX_CLICK_DISTANCE) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private int getHeightWithScrollResistance(float newY) {
		// The cast happens before the division, so a 100.7 px drag becomes 100 / 3 = 33 px; an
		// upward drag is clamped to 0.
		return Math.max((int) (newY - mCurrentY) / RESISTANCE, 0);
	}

	private boolean isAllowedToShowHeader(float newY) {
		return isScrollingEnough(newY) && !isRefreshing()
				&& (newY - mCurrentY) > 0;
	}

	private boolean isRefreshing() {
		return mCurrentState == State.REFRESHING;
	}

	private boolean isScrollingEnough(float newY) {
		final float distanceToOriginalY = Math.abs(mCurrentY - newY);
		final ViewConfiguration config = ViewConfiguration.get(getContext());

		return distanceToOriginalY > config.getScaledTouchSlop();
	}

	/*****
	 * update UI in activity by calling the thread on UI thread;
	 *****/

	public void onRefresh(boolean fromCache) {
		// This only runs the delayed listener call and leaves the header state unchanged, so
		// calling it directly shows no spinner.
		new RefreshDataTask(fromCache).execute();
	}

	private void startRefreshing() {
		mImgArrow.clearAnimation();
		mImgArrow.setVisibility(View.INVISIBLE);
		mProgressBarHeader.setVisibility(View.VISIBLE);
		mTxtComment.setText(R.string.pull_to_refresh_refreshing_label);
		// From here on, touches are swallowed until onRefreshComplete or a cancelled task sets
		// PREPULLDWN again.
		mCurrentState = State.REFRESHING;
		onRefresh(false);
	}

	/*******
	 * onRefreshComplete() must be called in activity else the header wont
	 * return to normal.
	 * 
	 */
	public void onRefreshComplete() {
		onRefreshComplete(null);
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		// A pull refresh comes first; if a page load is also pending, a second call is needed to
		// finish it.
		if (mCurrentState == State.REFRESHING) {
			onPullRefreshComplete(lastUpdated);
		} else if (mIsLoadingMore) {
			onLoadMoreComplete();
		}
	}

	private void resetHeader() {
		mHeader.startAnimation(new ResizeHeaderAnimation(0));
		mProgressBarHeader.setVisibility(View.INVISIBLE);
		mImgArrow.setVisibility(View.VISIBLE);
		mTxtComment.setText(R.string.pull_to_refresh_pull_label);
		mCurrentState = State.PREPULLDWN;
		mCurrentX = 0;
		mCurrentY = 0;
		invalidate();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		updateEmptyView();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The fresh params drop any height and width set by changeHeaderHeight or the resize
		// animation.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
	}

	private void onPullRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		resetHeader();
		resetLoadedFlag();

	}

	private void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mTxtLastUpdateLabel.setVisibility(View.VISIBLE);
			mTxtLastUpdateLabel.setText(lastUpdated);
		} else {
			mTxtLastUpdateLabel.setVisibility(View.GONE);
		}
	}

	private void changeEmptyViewHeight(int currentHeight) {
		View v = getEmptyView();
		if (v != null) {
			// This adds only the change since the last call, e.g. heights 0, then 50, then 20
			// shift the top padding by +50 and then by -30.
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop()
					+ currentHeight - emptyViewOldHeight, v.getPaddingRight(),
					v.getPaddingBottom());
			emptyViewOldHeight = currentHeight;
			// 下拉刷新时同步更新emptyView的大小；
		}
	}

	private void changeHeaderHeight(int currentY) {
		// 下拉刷新时同步更新emptyView的大小；
		changeEmptyViewHeight(currentY);
		
		hideOrShowHeader(currentY);

		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView
				.getLayoutParams();
		// The item is exactly currentY tall, and the content margin is currentY minus full height,
		// e.g. 30 - 120 = -90, so only its bottom 30 px show.
		lp.height = currentY;
		mHeaderView.setLayoutParams(lp);

		LinearLayout.LayoutParams headerlp = (LinearLayout.LayoutParams) mHeader.getLayoutParams();
		headerlp.topMargin = currentY - mHeaderHeight;
		mHeader.setLayoutParams(headerlp);

		if (mCurrentState != State.REFRESHING) {
			// A pull has to drop below mHeaderHeight (PULLDOWN) before passing it gives RELEASE; a
			// height exactly equal to mHeaderHeight changes nothing.
			if (currentY > mHeaderHeight && mCurrentState == State.PULLDOWN) {
				mImgArrow.startAnimation(getRotationAnimation(Rotation.ANTICLOCKWISE));
				mTxtComment.setText(R.string.pull_to_refresh_release_label);
				mCurrentState = State.RELEASE;
			} else if (currentY < mHeaderHeight) {
				if (mCurrentState == State.RELEASE) {
					mImgArrow.startAnimation(getRotationAnimation(Rotation.CLOCKWISE));
					mTxtComment.setText(R.string.pull_to_refresh_pull_label);
				}
				if(currentY == 0) {
					mCurrentState = State.PREPULLDWN;
				} else {
					mCurrentState = State.PULLDOWN;					
				}
			}
		}

	}

	private void hideOrShowHeader(int currentY) {
		if (currentY <= 0) {
			mHeader.setVisibility(View.GONE);
		} else {
			mHeader.setVisibility(View.VISIBLE);
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	private Animation getRotationAnimation(Rotation rotation) {
		int fromDegrees = 0;
		int toDegrees = 0;
		// ANTICLOCKWISE turns the arrow from 0 to -180 degrees and CLOCKWISE turns it back, both
		// about its centre; fill-after holds the end angle.
		if (rotation == Rotation.ANTICLOCKWISE) {
			toDegrees += -180;
		} else {
			fromDegrees += -180;
		}

		final RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		animation.setDuration(DURATION);
		animation.setFillAfter(true);

		return animation;
	}

	/**
	 * Class that must be implemented by application and that will fire when the
	 * refresh action is fired.
	 * 
	 */
	public interface OnRefreshListener {

		/**
		 * Called when the user wants to update the main content.
		 */
		public void onRefresh(boolean fromCache);
	}
	
	/**
	 * This only shows the message; the refresh still needs onRefreshComplete.
	 */
	public void errorInRefresh(String errorMessage) {
		Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
	}

	public class ResizeHeaderAnimation extends Animation {

		private int toHeight;

		public ResizeHeaderAnimation(int targetHeight) {
			this.toHeight = targetHeight;
			setDuration(DURATION);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			// The start is the header's height at this frame, not at the animation's start, so
			// each frame covers a fraction of the distance still remaining.
			float height = (toHeight - mHeaderView.getHeight())
					* interpolatedTime + mHeaderView.getHeight();
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeaderView
					.getLayoutParams();
			LinearLayout.LayoutParams headerlp = (LinearLayout.LayoutParams) mHeader.getLayoutParams();
			
			headerlp.topMargin = (int)height - mHeaderHeight;

			// A zero target sets the item height to 0 on every frame instead of the interpolated
			// value.
			lp.height = toHeight == 0 ? 0 : (int)height;
			lp.width = mHeaderView.getWidth();
			mHeaderView.requestLayout();

			// 下拉刷新时同步更新emptyView的大小；
			changeEmptyViewHeight((int)height);

		}

		@Override
		public boolean getTransformation(long currentTime,
				Transformation outTransformation) {
			// Before each frame, a zero target hides the content and any other target shows it.
			hideOrShowHeader(toHeight);
			return super.getTransformation(currentTime, outTransformation);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// The listener is stored only for forwarding, so the list stays its own scroll listener
		// and paging keeps working.
		mOnScrollListener = l;
	}

	@Override
	public void setEmptyView(View emptyView) {
		super.setEmptyView(emptyView);
		updateEmptyView();
	}

	private void updateEmptyView() {
		// AdapterView hides the list while its adapter is empty and an empty view is set; this
		// shows the list again next to the empty view.
		if (this.getVisibility() != View.VISIBLE) {
			this.setVisibility(View.VISIBLE);
		}
	}

	public interface OnLoadMoreListener {
		public void onLoadMore(boolean fromCache);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	public void setLoadedAllData(boolean isLoadedAllData) {
		this.isLoadedAllData = isLoadedAllData;
	}
	
	private int mPageCount = 20;
	
	public void setPageCount(int pageCount) {
		this.mPageCount = pageCount;
	}

	/**
	 * 最开头的headview的数量不包括默认的headview
	 */
	private int mTempHeadCount = 0;

	public void setTempHeadCount(int tempHeadCount) {
		this.mTempHeadCount = tempHeadCount;
	}

	private boolean fromCache = false;
	/**
	 * 分页加载时是否从缓存中取数据
	 * 
	 * @param fromCache
	 */
	public void setLoadMoreFromCache(boolean fromCache) {
		this.fromCache = fromCache;
	}

	/**
	 * This is called after each pull refresh. Zeroing mTempCount keeps an old count from blocking
	 * the first load on new data.
	 */
	public void resetLoadedFlag() {
		if (isLoadedAllData) {
			isLoadedAllData = false;
		}
		mTempCount = 0;
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
		// 如果listview的适配器为空就不能让他上拉分页
		ListAdapter adapter = view.getAdapter();
		// Paging is skipped when there is no load-more listener, the adapter is null or empty, a
		// pull is under way, or all data is marked loaded.
		if (mOnLoadMoreListener != null && adapter != null && !adapter.isEmpty()) {
			if (!isPullRefresh() && !isLoadedAllData) {
				int adapterCount = adapter.getCount();

				// When every row fits on screen, no scroll reaches the end. A load therefore
				// starts whenever the count differs from the last trigger, and mTempCount stops
				// repeated callbacks at the same count.
				if (!mIsLoadingMore && visibleItemCount == totalItemCount ) {
					if(mTempCount != adapterCount) {
						mTempCount = adapterCount;
						onLoadMore();						
					}
					
				} else {
					// Otherwise a load starts during an active scroll once the second-last row
					// shows, e.g. first 12 plus 9 visible = 21 >= 22 - 1.
					if (!mIsLoadingMore
							&& (firstVisibleItem + visibleItemCount) >= totalItemCount - 1
							&& mCurrentScrollState != SCROLL_STATE_IDLE) {
						mTempCount = adapterCount;
						onLoadMore();
					}
				}
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	private void onLoadMore() {
		// 列表项不是mPageCount的整数倍时不再分页
		if ((getCount() - getHeaderViewsCount() - getFooterViewsCount() - mTempHeadCount)
				% mPageCount <= 0) {
			mProgressBarLoadMore.setVisibility(View.VISIBLE);
			mIsLoadingMore = true;
			new LoadDataTask(fromCache).execute();
		}
	}
	
	/**
	 * 上次触发分页时的条目数
	 */
	private int mTempCount;

	private void onLoadMoreComplete() {
		int count = this.getCount();
		if ((count - getHeaderViewsCount() - getFooterViewsCount() - mTempHeadCount)
				% mPageCount > 0 || count == mTempCount) {
			this.isLoadedAllData = true;
			ToastUtils.showToastInUIQueue(getContext(),R.string.loading_msg_over);
		}
		mIsLoadingMore = false;
		mProgressBarLoadMore.setVisibility(View.GONE);
	}
	
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		boolean fromCache = false;
		public LoadDataTask(boolean fromCache) {
			this.fromCache = fromCache;
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "onLoadMore");
			// This runs on the UI thread; the loading flag and the footer spinner stay set until
			// the caller calls onRefreshComplete.
			if (mOnLoadMoreListener != null) {
				mOnLoadMoreListener.onLoadMore(fromCache);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// A cancelled load still clears the flag and spinner, and it may mark all data loaded.
			onLoadMoreComplete();
		}
	}
	
	private class RefreshDataTask extends AsyncTask<Void, Void, Void> {
		boolean fromCache = false;
		public RefreshDataTask(boolean fromCache) {
			this.fromCache = fromCache;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "onRefresh");
			if (mRefreshListener != null) {
				// Without a listener the header is reset here so it does not stay in the
				// refreshing state.
				mRefreshListener.onRefresh(fromCache);
			} else {
				Log.d(TAG, "OnRefreshListener is null. please call setOnRefreshListener.");
				resetHeader();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			onPullRefreshComplete(null);
		}
	}
}
