package com.dorlavo.gpsonlineloc.pullview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh container. The header sits in a container that fills the pulled-down area
 * above the content; a drag down moves header and content, and releasing past the header height
 * times the ratio begins a refresh, which JavaScript ends with refreshComplete.
 */
public class RCTPullView extends ViewGroup {

    private static final byte STATUS_INIT = 1;
    private static final byte STATUS_PREPARE = 2;
    private static final byte STATUS_LOADING = 3;
    private static final byte STATUS_COMPLETE = 4;

    private static final int DURATION = 200;

    private byte mStatus = STATUS_INIT;
    private RCTPullIndicator mIndicator = new RCTPullIndicator();
    private ReactViewGroup mHeaderContainer;
    private RCTPullHeaderView mHeaderView;
    private View mContentView;
    // React children in the order the manager added them.
    private List<View> mReactChildren = new ArrayList<>();
    private ValueAnimator mAnimator;
    private int mTouchSlop;
    private float mDownY;
    private boolean mDragging = false;

    /**
     * Lets a refresh begin only while the content cannot scroll further up, and tells JavaScript
     * when one begins.
     */
    private RCTPullHandler mPullHandler = new RCTPullHandler() {
        @Override
        public void onRefreshBegin(RCTPullView frame) {
            sendEvent("topBeginRefresh");
        }

        @Override
        public boolean checkCanDoRefresh(RCTPullView frame, View content, View header) {
            return !content.canScrollVertically(-1);
        }
    };

    public RCTPullView(Context context) {
        super(context);
        mHeaderContainer = new ReactViewGroup(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A later header or content replaces the earlier one in the view but stays a React child, so
     * that React's child indices hold.
     */
    public void setHeaderView(RCTPullHeaderView header) {
        if (mHeaderContainer.getParent() == null) {
            addView(mHeaderContainer, 0);
        }
        mHeaderContainer.removeAllViews();
        mHeaderView = header;
        mReactChildren.add(header);
        mHeaderContainer.addView(header);
        // A ratio set before the header was attached only stayed in the header.
        setHeaderRatio(header.getRatio());
    }

    public void setContentView(View content) {
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = content;
        mReactChildren.add(content);
        addView(content);
    }

    public void setHeaderRatio(float ratio) {
        mIndicator.setRatio(ratio);
    }

    public void setPulldownColor(int color) {
        mHeaderContainer.setBackgroundColor(color);
    }

    public int getReactChildCount() {
        return mReactChildren.size();
    }

    public View getReactChildView(int index) {
        return mReactChildren.get(index);
    }

    public void removeReactChildViewAt(int index) {
        View child = mReactChildren.remove(index);
        if (child == mHeaderView) {
            mHeaderContainer.removeView(child);
            mHeaderView = null;
        } else if (child == mContentView) {
            removeView(child);
            mContentView = null;
        }
    }

    /**
     * Starts a refresh from code while none is under way: at once, or when the header has come
     * down to the refresh offset.
     */
    public void autoRefresh(boolean atOnce, boolean withAnimation) {
        if (mStatus != STATUS_INIT) {
            return;
        }
        mIndicator.setHeaderHeight(mHeaderView.getHeight());
        mStatus = STATUS_PREPARE;
        mHeaderView.onUIRefreshPrepare(this);
        if (atOnce) {
            beginRefresh();
            scrollTo(mIndicator.getHeaderHeight(), withAnimation, false);
        } else {
            scrollTo(mIndicator.getOffsetToRefresh(), withAnimation, true);
        }
    }

    public void refreshComplete() {
        if (mStatus != STATUS_LOADING) {
            return;
        }
        mStatus = STATUS_COMPLETE;
        mHeaderView.onUIRefreshComplete(this);
        sendEvent("topEndRefresh");
        tryToReset();
        // Under touch, the release takes the view back.
        if (!mIndicator.isUnderTouch()) {
            scrollTo(0, true, false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Header and content get their frames from React; the container spans the pulled area.
        mHeaderContainer.layout(0, 0, r - l, mIndicator.getCurrentPosY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onPull(ev);
        return true;
    }

    /**
     * Returns whether a drag is moving header and content, so the content no longer gets the
     * touch.
     */
    private boolean onPull(MotionEvent ev) {
        if (mHeaderView == null || mContentView == null) {
            return false;
        }
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = y;
                mDragging = false;
                mIndicator.onPressDown(y);
                mIndicator.setHeaderHeight(mHeaderView.getHeight());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(y - mDownY) > mTouchSlop) {
                    // Up only while pulled; down only when the handler allows it.
                    mDragging = mIndicator.hasLeftStartPosition() || (y > mDownY
                            && mPullHandler.checkCanDoRefresh(this, mContentView, mHeaderView));
                    if (mDragging) {
                        stopScroll();
                    }
                }
                if (mDragging) {
                    movePos(mIndicator.onMove(y));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIndicator.onRelease();
                if (mDragging) {
                    mDragging = false;
                    onRelease();
                }
                break;
        }
        return mDragging;
    }

    private void onRelease() {
        if (mStatus == STATUS_PREPARE && mIndicator.isOverOffsetToRefresh()) {
            beginRefresh();
        }
        // A refresh keeps the header in view; anything else springs back.
        scrollTo(mStatus == STATUS_LOADING ? mIndicator.getHeaderHeight() : 0, true, false);
    }

    private void beginRefresh() {
        mStatus = STATUS_LOADING;
        mHeaderView.onUIRefreshBegin(this);
        mPullHandler.onRefreshBegin(this);
    }

    /**
     * Moves header and content by delta, never above the start, and reports the position.
     */
    private void movePos(int delta) {
        int last = mIndicator.getCurrentPosY();
        int to = Math.max(0, last + delta);
        if (to == last) {
            return;
        }
        mIndicator.setCurrentPos(to);
        if (last == 0 && mStatus == STATUS_INIT) {
            mStatus = STATUS_PREPARE;
            mHeaderView.onUIRefreshPrepare(this);
        }
        mHeaderContainer.layout(0, 0, getWidth(), to);
        mHeaderView.setTranslationY(to - mHeaderView.getHeight());
        mContentView.setTranslationY(to);
        mHeaderView.onUIPositionChange(this, mIndicator.isUnderTouch(), mStatus, mIndicator);
        tryToReset();
    }

    private void tryToReset() {
        if ((mStatus == STATUS_PREPARE || mStatus == STATUS_COMPLETE) && !mIndicator.hasLeftStartPosition()) {
            mStatus = STATUS_INIT;
            mHeaderView.onUIReset(this);
        }
    }

    /**
     * Without animation the view moves at once; releaseAtEnd releases it where the scroll ends.
     */
    private void scrollTo(int to, boolean withAnimation, final boolean releaseAtEnd) {
        stopScroll();
        if (!withAnimation) {
            movePos(to - mIndicator.getCurrentPosY());
            if (releaseAtEnd) {
                onRelease();
            }
            return;
        }
        mAnimator = ValueAnimator.ofInt(mIndicator.getCurrentPosY(), to).setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                movePos((Integer)animation.getAnimatedValue() - mIndicator.getCurrentPosY());
                if (releaseAtEnd && animation.getAnimatedFraction() == 1.f) {
                    onRelease();
                }
            }
        });
        mAnimator.start();
    }

    private void stopScroll() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void sendEvent(String eventName) {
        ThemedReactContext reactContext = (ThemedReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                eventName,
                Arguments.createMap());
    }
}
