/*
 * A clickable row container that sizes itself from its first child and lays that child out at its
 * top-left corner. It also holds the separator style and color and a section/row index path for
 * other code to read. When the row is pressed and has a row index, it asks its parent recycler
 * view to redraw item decorations. setContentOptions passes a Bundle on to the first child when
 * that child is an RCTRecyclerItemContentView.
 */
package com.dorlavo.gpsonlineloc.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class RCTRecyclerItemView extends ViewGroup {
  private RCTRecyclerView.SeparatorStyle mSeparatorStyle = RCTRecyclerView.SeparatorStyle.None;
  private int mSeparatorColor = Color.rgb(200, 199, 204);
  /**
   * -1 marks an index path not yet set, and drawableStateChanged ignores presses while mRow is
   * negative.
   */
  private int mSection = -1;
  private int mRow = -1;
  private int mPosition;

  public RCTRecyclerItemView(Context context) {
    super(context);
    setClickable(true);
  }

  public void setSeparatorStyle(RCTRecyclerView.SeparatorStyle separatorStyle) {
    mSeparatorStyle = separatorStyle;
  }

  public RCTRecyclerView.SeparatorStyle getSeparatorStyle() {
    return mSeparatorStyle;
  }

  public void setSeparatorColor(int separatorColor) {
    mSeparatorColor = separatorColor;
  }

  public int getSeparatorColor() {
    return mSeparatorColor;
  }

  public void setIndexPath(int section, int row) {
    mSection = section;
    mRow = row;
  }

  public int getSection() {
    return mSection;
  }

  public int getRow() {
    return mRow;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // With WRAP_CONTENT height the row takes the child's current laid-out height, not its measured
    // height, and raises it to the minimum. For example, a child 40 high with a minimum of 48
    // gives 48.
    if (getLayoutParams().height == LayoutParams.WRAP_CONTENT && getChildCount() > 0) {
      View child = getChildAt(0);
      measureChild(child, widthMeasureSpec, heightMeasureSpec);
      int height = child.getHeight();
      int minHeight = getMinimumHeight();
      if (height < minHeight) {
        height = minHeight;
      }
      // The width comes from the width spec, with the suggested minimum as fallback.
      setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      int height = child.getHeight();
      int width = child.getWidth();
      // Only the first child is laid out, at (0,0), using its existing width and height. Any
      // further children are not positioned.
      child.layout(0, 0, width, height);
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    int[] arrayOfState = getDrawableState();

    int size = arrayOfState.length;
    boolean pressed = false;

    for (int index = 0; index < size; index++) {
      // Scans the state set for state_pressed. Other states such as focused do not trigger a
      // redraw.
      if (arrayOfState[index] == android.R.attr.state_pressed) {
        pressed = true;
        break;
      }
    }

    // The cast assumes this row sits directly inside an RCTRecyclerView.
    if (mRow >= 0 && pressed) {
      ((RCTRecyclerView) getParent()).invalidateItemDecorations();
    }
  }

  public void setContentOptions(Bundle options) {
    if (getChildCount() > 0) {
      View child = getChildAt(0);
      if (child instanceof RCTRecyclerItemContentView) {
        ((RCTRecyclerItemContentView) child).setOptions(options);
      }
    }
  }
}
