/*
 * Replaces RecyclerView item animations with instant completion. Each animate call reports its
 * holders finished at once and returns false, so RecyclerView has nothing to run later. The end
 * hooks therefore have no work, and isRunning reports idle.
 */
package com.dorlavo.gpsonlineloc.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;

/**
 * Runs no item animation: every add, remove, move and change is reported finished at once, so
 * items appear at their new place in the same layout pass.
 */
public class RCTNoItemAnimator extends SimpleItemAnimator {

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        dispatchRemoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        dispatchAddFinished(holder);
        return false;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        // The old holder is finished as the old item and the new one as the new item. When both
        // are the same holder, as in an in-place change, it is dispatched only once.
        if (oldHolder != null) {
            dispatchChangeFinished(oldHolder, true);
        }
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
    }

    @Override
    public void endAnimations() {
    }

    @Override
    public boolean isRunning() {
        return false;
    }
}
