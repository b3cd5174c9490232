package com.dorlavo.gpsonlineloc.pullview;

/**
 * Pull state kept by RCTPullView: how far header and content are pulled down, the touch that
 * moves them, and the header height that, times the ratio, gives the offset a refresh needs.
 */
public class RCTPullIndicator {

    private int mCurrentPos = 0;
    private int mHeaderHeight = 0;
    private float mRatio = 1.2f;
    private float mLastY = 0.f;
    private boolean mUnderTouch = false;

    public void onPressDown(float y) {
        mUnderTouch = true;
        mLastY = y;
    }

    /**
     * Returns the whole pixels moved since the last call; fractions carry over to the next move.
     */
    public int onMove(float y) {
        int offset = (int)(y - mLastY);
        mLastY += offset;
        return offset;
    }

    public void onRelease() {
        mUnderTouch = false;
    }

    public boolean isUnderTouch() {
        return mUnderTouch;
    }

    public void setCurrentPos(int pos) {
        mCurrentPos = pos;
    }

    public int getCurrentPosY() {
        return mCurrentPos;
    }

    public boolean hasLeftStartPosition() {
        return mCurrentPos > 0;
    }

    public void setHeaderHeight(int height) {
        mHeaderHeight = height;
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    public void setRatio(float ratio) {
        mRatio = ratio;
    }

    public int getOffsetToRefresh() {
        return (int)(mHeaderHeight * mRatio);
    }

    public boolean isOverOffsetToRefresh() {
        return mCurrentPos >= getOffsetToRefresh();
    }
}
