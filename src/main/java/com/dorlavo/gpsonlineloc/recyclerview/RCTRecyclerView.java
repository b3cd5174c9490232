/*
 * Shows React Native sectioned table data in a vertical RecyclerView and reports taps, scrolling,
 * load-more and index labels back to JavaScript as events. initData flattens the sections into
 * mDataSource, one IndexPath per header, row and footer in that order, and records each section's
 * header, row and footer counts in mSectionSize. findPosition turns a section and row into an
 * adapter position from those counts alone, so updateData, addData and moveData must change both
 * structures together. Entries with the same module name and minimum height share a view type, and
 * each item view created for a named module gets a tag that addItemContentView later uses to
 * attach JavaScript-rendered content. RecyclerItemDecoration reserves and paints the separators,
 * while the touch and fling overrides drive React's scroll, drag and momentum events.
 */
package com.dorlavo.gpsonlineloc.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.NativeGestureUtil;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.OnScrollDispatchHelper;
import com.facebook.react.views.scroll.ReactScrollViewHelper;
import com.facebook.react.views.scroll.VelocityHelper;
import com.dorlavo.gpsonlineloc.R;
import com.reactnativenavigation.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The inner adapter, decoration and IndexPath classes are non-static, so they read this view's
 * separator settings, data list and section counts directly.
 */
public class RCTRecyclerView extends RecyclerView {

    public enum TableViewStyle {
        Plain,
        Grouped
    }

    /**
     * Ordinals 0, 1 and 2 are the keys of each section's SparseArray in mSectionSize, holding the
     * header count (0 or 1), the content row count and the footer count (0 or 1).
     */
    public enum SectionPart {
        Header,
        Content,
        Footer
    }

    /**
     * Only PlainLinear and GroupedLinear change behaviour in the shown code, through the separator
     * decoration; setRecyclerStyle just stores the value, and the layout manager stays the
     * vertical linear one made in the constructor.
     */
    public enum RecyclerStyle {
        PlainLinear,
        GroupedLinear,
        Grid,
        StaggeredGrid
    }

    /**
     * None detaches the decoration entirely (see setSeparatorStyle); SingleLine and
     * SingleLineEtched are not told apart here and are also handed to each item view.
     */
    public enum SeparatorStyle {
        None,
        SingleLine,
        SingleLineEtched
    }

    /**
     * Returned by findViewTypeAttr when no registered type matches, which makes the caller
     * register a new one.
     */
    public static final int NO_VIEW_TYPE = -1;

    /**
     * Negative row numbers mark header and footer entries, so checks such as row < 0 throughout
     * this class mean the entry is not a content row.
     */
    public static final int HEADER_ROWNUM = -1;

    public static final int FOOTER_ROWNUM = -2;

    public interface OnScrollChangedListener {
        boolean onResetPosition(RCTRecyclerView recyclerView,int section,long position);
        void onScrollChanged(RCTRecyclerView recyclerView,int dx,int dy);
    }

    /**
     * Adds 0.5 dp of space below content rows (and, in grouped lists, above the first one) and
     * paints lines into that space after the items are drawn, so a pressed row can recolor its own
     * separator.
     */
    private class RecyclerItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            // onDrawOver runs after the children are drawn, so the lines sit on top of item
            // backgrounds.
            drawVertical(canvas, parent, state);
        }

        /**
         * Walks only the children currently attached, so lines exist only for laid-out items. The
         * cast to LinearLayoutManager holds for the manager set in the constructor. Positions come
         * from getChildLayoutPosition, so position + 1 names the next adapter entry.
         */
        public void drawVertical(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                int position = parent.getChildLayoutPosition(child);
                if (mSeparatorStyle != SeparatorStyle.None && child instanceof RCTRecyclerItemView) {
                    int section = ((RCTRecyclerItemView) child).getSection();
                    int row = ((RCTRecyclerItemView) child).getRow();
                    // Header and footer views (row < 0) never get a line. The section check skips
                    // a child whose stored section no longer exists, for example a view still
                    // attached after initData loaded fewer sections.
                    if (section < mSectionSize.size() && row >= 0) {
                        SparseArray<Integer> sectionSize = mSectionSize.get(section);
                        // Last row of its section: with 3 content rows only row 2 matches, and
                        // whatever sits below it is a footer or another section.
                        boolean isLast = row == sectionSize.get(SectionPart.Content.ordinal()) - 1;
                        boolean isSelected = false;
                        boolean isNextSelected = false;
                        View siblingView = null;
                        // A row counts as selected while its drawable state contains
                        // state_pressed, the same state that the StateListDrawable built in
                        // onBindViewHolder maps to the press-in color.
                        for (int sta : child.getDrawableState()) {
                            if (sta == android.R.attr.state_pressed) {
                                isSelected = true;
                                break;
                            }
                        }
                        if (!isLast) {
                            // findViewByPosition returns null when the next row is not laid out,
                            // which leaves isNextSelected false.
                            siblingView = layoutManager.findViewByPosition(position + 1);
                            if (siblingView != null) {
                                for (int sta : siblingView.getDrawableState()) {
                                    if (sta == android.R.attr.state_pressed) {
                                        isNextSelected = true;
                                        break;
                                    }
                                }
                            }
                        }
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                        // Content rows always get a StateListDrawable background in
                        // onBindViewHolder, and each of its states holds a ColorDrawable, so
                        // getCurrent can be read as the row's current fill color.
                        StateListDrawable drawable = (StateListDrawable) child.getBackground();
                        ColorDrawable colorDrawable = new ColorDrawable();
                        // top and bottom are the row's edges inside its margins; the separator
                        // occupies the gap just below bottom that getItemOffsets reserved.
                        int top = child.getTop() + params.topMargin;
                        int bottom = child.getBottom() - params.bottomMargin;
                        // Grouped lists also draw a line above row 0, into the top offset reserved
                        // for it; when that row is pressed the line takes the press color so the
                        // highlight looks unbroken.
                        if (mRecyclerStyle == RecyclerStyle.GroupedLinear && row == 0) {
                            colorDrawable.setColor(isSelected ? ((ColorDrawable) drawable.getCurrent()).getColor() : mSeparatorColor);
                            // The (int) cast truncates: at density 2 the 0.5 dp line is 1 px tall,
                            // and at density 3 it is also 1 px (1.5 truncated).
                            colorDrawable.setBounds(left, top, right, top + (int) PixelUtil.toPixelFromDIP(0.5f));
                            colorDrawable.draw(canvas);
                        }
                        // The cases are checked in this order: a pressed row paints its line in
                        // its own press color, a row above a pressed row takes the neighbour's
                        // press color, any other non-last row gets an inset line, and the last row
                        // gets a full line only in grouped lists.
                        if (isSelected) {
                            colorDrawable.setColor(((ColorDrawable) drawable.getCurrent()).getColor());
                            colorDrawable.setBounds(left, bottom, right, bottom + (int) PixelUtil.toPixelFromDIP(0.5f));
                        } else if (isNextSelected) {
                            colorDrawable.setColor(((ColorDrawable) ((StateListDrawable) siblingView.getBackground()).getCurrent()).getColor());
                            colorDrawable.setBounds(left, bottom, right, bottom + (int) PixelUtil.toPixelFromDIP(0.5f));
                        } else if (!isLast) {
                            colorDrawable.setColor(mSeparatorColor);
                            // Inset line: at density 2, 15 dp is 30 px, so the separator runs from
                            // left + 30 to right, and the next two lines prepare the first 30 px
                            // in the row's current background color, which the shared draw call
                            // below then paints.
                            colorDrawable.setBounds(left + (int) PixelUtil.toPixelFromDIP(15), bottom, right, bottom + (int) PixelUtil.toPixelFromDIP(0.5f));
                            colorDrawable.draw(canvas);
                            colorDrawable.setColor(((ColorDrawable) drawable.getCurrent()).getColor());
                            colorDrawable.setBounds(left, bottom, left + (int) PixelUtil.toPixelFromDIP(15), bottom + (int) PixelUtil.toPixelFromDIP(0.5f));
                        } else if (isLast && mRecyclerStyle == RecyclerStyle.GroupedLinear) {
                            colorDrawable.setColor(mSeparatorColor);
                            colorDrawable.setBounds(left, bottom, right, bottom + (int) PixelUtil.toPixelFromDIP(0.5f));
                        }
                        // Draws whichever bounds the branch chose; for the last row of a plain
                        // list no branch sets any, so the new ColorDrawable keeps empty bounds and
                        // this draw paints nothing.
                        colorDrawable.draw(canvas);
                    }
                }
            }
        }

        /**
         * Reserves exactly the space drawVertical paints into: PlainLinear gives every content row
         * but the last a bottom gap of 0.5 dp; GroupedLinear gives every row a bottom gap and row
         * 0 also a top gap; headers, footers, other views and the None style get no gap.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (mSeparatorStyle != SeparatorStyle.None && view instanceof RCTRecyclerItemView) {
                int section = ((RCTRecyclerItemView) view).getSection();
                int row = ((RCTRecyclerItemView) view).getRow();
                // Unlike drawVertical, the section index is used here without a range check, so
                // mSectionSize must already describe every section an attached item view can
                // report.
                SparseArray<Integer> sectionSize = mSectionSize.get(section);
                boolean isLast = row == sectionSize.get(SectionPart.Content.ordinal()) - 1;
                if (row < 0) {
                    outRect.set(0, 0, 0, 0);
                } else {
                    if (mRecyclerStyle == RecyclerStyle.GroupedLinear) {
                        // Example at density 2: row 0 gets 1 px above and 1 px below, and later
                        // rows get 1 px below only.
                        outRect.set(0, row == 0 ? (int) PixelUtil.toPixelFromDIP(0.5f) : 0, 0, (int) PixelUtil.toPixelFromDIP(0.5f));
                    } else if (mRecyclerStyle == RecyclerStyle.PlainLinear) {
                        outRect.set(0, 0, 0, isLast ? 0 : (int) PixelUtil.toPixelFromDIP(0.5f));
                    }
                }
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Adapter position is simply the index into mDataSource, so every change to that list must be
     * followed by the matching notify call.
     */
    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return mDataSource.size();
        }

        @Override
        public int getItemViewType(final int position){
            // The view type is the index into mViewTypeAttrs chosen when the entry was built.
            IndexPath indexPath = mDataSource.get(position);
            return indexPath.getViewType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // New views copy the current separator settings; onBindViewHolder re-applies them if
            // they have changed since the view was made.
            RCTRecyclerItemView view = new RCTRecyclerItemView(getContext());
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setSeparatorStyle(mSeparatorStyle);
            view.setSeparatorColor(mSeparatorColor);
            // Every view type registered through findViewTypeAttr has a moduleName entry. Each
            // real module gets a new tag, and the view is kept under that tag so addItemContentView
            // can attach the JS content later. The tag only increases.
            String moduleName = (String) ((Map) mViewTypeAttrs.get(viewType)).get("moduleName");
            if(!moduleName.equals("null")) {
                mViewHoldTag++;
                mItemViews.put(mViewHoldTag,view);
                WritableMap params = Arguments.createMap();
                params.putString("moduleName",moduleName);
                params.putInt("tag",mViewHoldTag);
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("type", "onCreateView");
                writableMap.putMap("params", params);
                sendEvent(writableMap);
            }
            // ViewHolder is abstract, so an empty anonymous subclass wraps the view.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final IndexPath indexPath = mDataSource.get(position);
            Bundle props = indexPath.getProps();
            final RCTRecyclerItemView view = (RCTRecyclerItemView) holder.itemView;
            view.setIndexPath(indexPath.getSection(),indexPath.getRow());
            // height and minHeight were stored in dp by the IndexPath constructor and become px
            // here; the casts truncate, so 44.5 dp at density 2 is 89 px.
            int height = (int) PixelUtil.toPixelFromDIP((float) props.getDouble("height"));
            int minHeight = (int) PixelUtil.toPixelFromDIP((float) props.getDouble("minHeight"));
            // Any negative height, for example -1 dp, which becomes -2 px at density 2, makes the
            // row wrap its content instead of taking a fixed height.
            if (height < 0) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            view.setMinimumHeight(minHeight);
            if (view.getSeparatorStyle() != mSeparatorStyle) {
                view.setSeparatorStyle(mSeparatorStyle);
            }
            if (view.getSeparatorColor() != mSeparatorColor) {
                view.setSeparatorColor(mSeparatorColor);
            }
            // setOutlineProvider exists from Lollipop on; clearing it leaves the view with no
            // outline, so no elevation shadow is drawn from one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setOutlineProvider(null);
            }
            // Headers and footers get a plain color with no pressed state and are not given a
            // click listener here.
            if (indexPath.getRow() < 0) {
                view.setBackgroundColor(indexPath.getBackgroundColor());
            } else {
                StateListDrawable drawable = new StateListDrawable();
                // A state list uses the first entry whose states fit, so the idle entry requires
                // not focused, not selected and not pressed; a pressed, unselected row falls
                // through to the entry added next.
                drawable.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed}, new ColorDrawable(indexPath.getBackgroundColor()));
                if (props.getBoolean("clickable", false)) {
                    drawable.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, new ColorDrawable(indexPath.getPressInBackgroundColor()));
                    view.setClickable(true);
                    // The listener captures the IndexPath object itself, so row numbers shifted
                    // later by setRow in addData or moveData are reported correctly without a
                    // rebind.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WritableMap params = Arguments.createMap();
                            params.putInt("section", indexPath.getSection());
                            params.putInt("row", indexPath.getRow());
                            params.putMap("props", Arguments.fromBundle(indexPath.getProps()));
                            WritableMap writableMap = Arguments.createMap();
                            writableMap.putString("type", "onPressCell");
                            writableMap.putMap("params", params);
                            sendEvent(writableMap);
                        }
                    });
                } else {
                    // Non-clickable rows still get a pressed entry, in the normal background
                    // color, so the decoration's getCurrent read finds a color in that state too.
                    drawable.addState(new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, new ColorDrawable(indexPath.getBackgroundColor()));
                    view.setClickable(false);
                }
                view.setBackground(drawable);
            }
            // The props include section, row, height and minHeight, written by IndexPath on top of
            // the JS props.
            view.setContentOptions(indexPath.getProps());
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so they are not stable ids and the adapter does not declare
            // any: after an insert or move, holders keep their rows instead of their positions.
            return position;
        }
    }

    /**
     * One adapter entry. Its props bundle doubles as the data sent to item content and to
     * onPressCell, so the constructor and setRow keep section, row, height and minHeight inside it
     * as well as in the fields.
     */
    private class IndexPath {

        private int mSection;
        private int mRow;
        private int mViewType;
        private int mBackgroundColor;
        private int mPressInBackgroundColor;
        private int mSelectedBackgroundColor;
        private Bundle mProps;

        /**
         * The bundle passed in is kept and written to, not copied. When it is null an empty one is
         * used, so getProps never returns null. The four keys written last overwrite any
         * same-named JS props.
         */
        public IndexPath(int section,int row,int viewType,float height,float minHeight,Bundle props,int backgroundColor,int pressInBackgroundColor,int selectedBackgroundColor) {
            mSection = section;
            mRow = row;
            mViewType = viewType;
            mBackgroundColor = backgroundColor;
            mPressInBackgroundColor = pressInBackgroundColor;
            mSelectedBackgroundColor = selectedBackgroundColor;
            mProps = props;
            if (mProps == null) {
                mProps = new Bundle();
            }
            mProps.putInt("section",section);
            mProps.putInt("row",row);
            mProps.putDouble("height",height);
            mProps.putDouble("minHeight",minHeight);
        }

        public int getSection() {
            return mSection;
        }

        public int getRow() {
            return mRow;
        }

        /**
         * Called when rows shift; the bundle's row key must change with the field because views
         * and click events read the bundle.
         */
        public void setRow(int row) {
            mRow = row;
            mProps.putInt("row",mRow);
        }

        public int getViewType() {
            return mViewType;
        }

        public Bundle getProps() {
            return mProps;
        }

        public int getBackgroundColor(){
            return  mBackgroundColor;
        }

        public int getPressInBackgroundColor(){
            return mPressInBackgroundColor;
        }

        public int getSelectedBackgroundColor(){
            return mSelectedBackgroundColor;
        }
    }

    /**
     * Smooth scroller that ends with the target's top edge on the list's top edge, whatever snap
     * preference is requested.
     */
    private static class TopSmoothScroller extends LinearSmoothScroller {

        TopSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            return (boxStart - viewStart);
        }
    }

    private class RecyclerViewLayoutManager extends LinearLayoutManager {

        public RecyclerViewLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        /**
         * Every smoothScrollToPosition call on this view goes through here and so aligns the
         * target with the top.
         */
        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller smoothScroller = new TopSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    /**
     * Taken from UIManagerModule in the constructor; sendEvent routes every JavaScript event
     * through it.
     */
    private final EventDispatcher eventDispatcher;
    /**
     * Kept so setSeparatorStyle can detach and re-attach the same instance.
     */
    private final RecyclerItemDecoration mDecoration;
    private final OnScrollDispatchHelper mOnScrollDispatchHelper = new OnScrollDispatchHelper();
    private final VelocityHelper mVelocityHelper = new VelocityHelper();
    /**
     * mDragging is true from an intercepted drag until the next ACTION_UP; mFlinging and
     * mDoneFlinging drive the momentum-end polling started in fling.
     */
    private boolean mDragging = false;
    private boolean mFlinging = false;
    private boolean mDoneFlinging = false;
    private @Nullable FpsListener mFpsListener = null;

    private RecyclerStyle mRecyclerStyle = RecyclerStyle.PlainLinear;
    private SeparatorStyle mSeparatorStyle = SeparatorStyle.SingleLine;
    private int mSeparatorColor = Color.rgb(217, 217, 217);
    private boolean mScrollEnabled = true;
    private String mScrollPerfTag = null;
    private boolean mSendMomentumEvents = false;
    private boolean mBounces = true;
    private boolean mAlwaysBounceVertical = true;
    private boolean mAutoFocus = false;
    private boolean mAutoFocusAnimate = false;
    private boolean mAllowsToggle = true;
    private boolean mAllowsMultipleSelection = false;
    private boolean mIsLoadMore = false;
    private boolean mIndexEnabled = false;
    private boolean mEmptyInsets;
    private List<IndexPath> mDataSource = new ArrayList<>();
    /**
     * Registered view types: the list index is the RecyclerView view type, and each entry is a map
     * with a Float height (the minimum height) and a String moduleName. Entries are only appended,
     * never removed, and initData does not clear them, so a type number stays valid for views
     * already in the recycled pool.
     */
    private List<Object> mViewTypeAttrs = new ArrayList<>();
    /**
     * Last tag handed out by onCreateViewHolder; it starts at 0, so the first tag is 1.
     */
    private int mViewHoldTag = 0;
    /**
     * Item views made for a named module, keyed by tag, until removeAllItemContentViews clears
     * them.
     */
    private SparseArray<RCTRecyclerItemView> mItemViews = new SparseArray<>();
    private List<RCTRecyclerItemContentView> mItemContentViews = new ArrayList<>();
    /**
     * One SparseArray per section, in section order, holding counts keyed by SectionPart ordinals;
     * findPosition derives every position from these counts.
     */
    private List<SparseArray> mSectionSize = new ArrayList<>();
    private String mJson;
    private String mFilter;
    private String mFilterArgs;
    /**
     * How many rows from the end count as the bottom for load-more; 1 means the last item must
     * become visible.
     */
    private int mReachBottomRow = 1;
    /**
     * Latch for onBeginLoadMore: set when the bottom is reached, cleared when the list leaves it
     * or load-more is switched on again.
     */
    private boolean mIsInBottom = false;

    /**
     * Measures at the current width and height with EXACTLY specs and lays out at the current
     * bounds, so a layout request is carried out by the view itself on a later pass of the loop.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    /**
     * Sets up a vertical list with its own adapter, item animations that take no time and the
     * separator decoration. The decoration is added here because the default style is SingleLine,
     * which matches setSeparatorStyle's rule that it is attached whenever the style is not None.
     */
    public RCTRecyclerView(ReactContext reactContext, @Nullable FpsListener fpsListener) {
        super(reactContext, null, R.attr.verticalRecyclerViewStyle);
        this.eventDispatcher = reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher();
        mFpsListener = fpsListener;
        // The RecyclerView's own size does not depend on its items, so adapter changes need not
        // resize the view itself.
        setHasFixedSize(true);
        setVerticalScrollBarEnabled(true);
        RecyclerViewLayoutManager layoutManager = new RecyclerViewLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        setLayoutManager(layoutManager);
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        RecyclerViewAdapter adapter = new RecyclerViewAdapter();
        setAdapter(adapter);
        RecyclerView.ItemAnimator animator = new RCTNoItemAnimator();
        setItemAnimator(animator);
        mDecoration = new RecyclerItemDecoration();
        addItemDecoration(mDecoration);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setOverScrollMode();
        // The cast only works if the RCTNoItemAnimator just set is a SimpleItemAnimator. Zero
        // durations and no change animations make notifyItemChanged rebind rows at once instead of
        // cross-fading old and new holders.
        SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) getItemAnimator();
        simpleItemAnimator.setAddDuration(0);
        simpleItemAnimator.setChangeDuration(0);
        simpleItemAnimator.setMoveDuration(0);
        simpleItemAnimator.setRemoveDuration(0);
        simpleItemAnimator.setSupportsChangeAnimations(false);
    }

    public RCTRecyclerView(ReactContext reactContext) {
        this(reactContext, null);
    }

    public void setRecyclerStyle(RecyclerStyle recyclerStyle) {
        mRecyclerStyle = recyclerStyle;
    }

    /**
     * Keeps the decoration attached exactly when the style is not None; item views pick up the new
     * style on their next bind.
     */
    public void setSeparatorStyle(SeparatorStyle separatorStyle) {
        if (mSeparatorStyle != separatorStyle) {
            if (mSeparatorStyle != SeparatorStyle.None) {
                removeItemDecoration(mDecoration);
            }
            mSeparatorStyle = separatorStyle;
            if (mSeparatorStyle != SeparatorStyle.None) {
                addItemDecoration(mDecoration);
            }
        }
    }

    /**
     * invalidateItemDecorations re-runs the offsets and redraws, so the new color shows without a
     * data change; item views receive it on rebind.
     */
    public void setSeparatorColor(int separatorColor) {
        if (mSeparatorColor != separatorColor) {
            mSeparatorColor = separatorColor;
            invalidateItemDecorations();
        }
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
    }

    public void setScrollPerfTag(String scrollPerfTag) {
        mScrollPerfTag = scrollPerfTag;
    }

    public void setSendMomentumEvents(boolean sendMomentumEvents) {
        mSendMomentumEvents = sendMomentumEvents;
    }

    public void setBounces(boolean bounces) {
        if (mBounces != bounces) {
            mBounces = bounces;
            setOverScrollMode();
        }
    }

    public void setAlwaysBounceVertical(boolean alwaysBounceVertical) {
        if (mAlwaysBounceVertical != alwaysBounceVertical) {
            mAlwaysBounceVertical = alwaysBounceVertical;
            setOverScrollMode();
        }
    }

    public void setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
    }

    public void setAutoFocusAnimate(boolean autoFocusAnimate) {
        mAutoFocusAnimate = autoFocusAnimate;
    }

    public void setAllowsToggle(boolean allowsToggle) {
        mAllowsToggle = allowsToggle;
    }

    public void setAllowsMultipleSelection(boolean allowsMultipleSelection) {
        mAllowsMultipleSelection = allowsMultipleSelection;
    }

    public void setEmptyInsets(boolean emptyInsets) {
        mEmptyInsets = emptyInsets;
    }

    /**
     * Only the off-to-on change clears the latch, so turning load-more on again lets
     * onBeginLoadMore fire on the next scroll even if the list is still at the bottom; turning it
     * off leaves mIsInBottom as it is.
     */
    public void setIsLoadMore(boolean isLoadMore) {
        if (!mIsLoadMore && isLoadMore) {
            mIsInBottom = false;
        }
        mIsLoadMore = isLoadMore;
    }

    /**
     * Turning indexes on sends the current header labels at once; later updates come from initData
     * and header changes.
     */
    public void setIndexEnabled(boolean indexEnabled) {
        if (mIndexEnabled != indexEnabled) {
            mIndexEnabled = indexEnabled;
            if (mIndexEnabled) {
                LoadIndexes();
            }
        }
    }

    public void setJson(String json) {
        mJson = json;
    }

    public void setFilter(String filter) {
        mFilter = filter;
    }

    public void setFilterArgs(String filterArgs) {
        mFilterArgs = filterArgs;
    }

    public int getItemContentViewCount() {
        return mItemContentViews.size();
    }

    /**
     * Indexes past the end give null instead of throwing.
     */
    public RCTRecyclerItemContentView getItemContentView(int index) {
        return index < mItemContentViews.size() ? mItemContentViews.get(index) : null;
    }

    /**
     * Only drops the list entry; the content view stays attached to its item view.
     */
    public void removeItemContentViewAt(int index) {
        mItemContentViews.remove(index);
    }

    public void removeAllItemContentViews() {
        // Detaches content from every created item view and forgets their tags, so tags issued
        // earlier no longer resolve in addItemContentView. mItemContentViews is left as it is.
        for (int i = 0; i < mItemViews.size(); i++) {
            mItemViews.valueAt(i).removeAllViews();
        }
        mItemViews.clear();
    }

    /**
     * With bounces off there is no overscroll at all; with bounces on, alwaysBounceVertical picks
     * between overscroll always and overscroll only when the content is longer than the view.
     */
    private void setOverScrollMode() {
        if (!mBounces) {
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        } else {
            if (mAlwaysBounceVertical) {
                setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            } else {
                setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            }
        }
    }

    /**
     * Replaces all data: clears entries and counts (view types are kept), then for each section
     * adds a header if |headerHeight| > 0.001, every row, and a footer if |footerHeight| > 0.001.
     * Example: headerHeight 0, two rows and footerHeight -1 with footerMinHeight 20 give entries
     * row 0, row 1, footer, counts {0, 2, 1}, and a wrap-content footer with a 20 dp minimum.
     */
    public void initData(ReadableArray sections) {
        mDataSource.clear();
        mSectionSize.clear();
        // Window height is used only to size the recycled pool for each new view type: ceil(window
        // px / minimum height px) + 10. Example: a 1920 px window and 44 dp at density 3, which is
        // 132 px, give ceil(14.5) + 10 = 25 views.
        float windowheight = ViewUtils.getWindowHeight(((ThemedReactContext) getContext()).getCurrentActivity());
        for (int i = 0; i < sections.size(); i++) {
            ReadableMap section = sections.getMap(i);
            float headerHeight = (float) section.getDouble("headerHeight");
            if (Math.abs(headerHeight) > 0.001f) {
                // A missing, null or empty module name becomes the string null, which
                // onCreateViewHolder treats as no module, so no onCreateView event is sent.
                String headerModuleName = section.hasKey("headerModuleName") && !section.isNull("headerModuleName") ? section.getString("headerModuleName") : "";
                if (headerModuleName.isEmpty()) {
                    headerModuleName = "null";
                }
                // A positive height serves as both fixed height and minimum; near-zero heights
                // were excluded above, and a negative height takes headerMinHeight as the minimum
                // while the header wraps.
                float headerMinHeight = headerHeight > 0.001f ? headerHeight : (float) section.getDouble("headerMinHeight");
                // Entries share a view type only with the same module name and a minimum height
                // within 0.001, so recycled views are reused only for rows of the same kind.
                int viewType = findViewTypeAttr(headerModuleName, headerMinHeight);
                if (viewType == NO_VIEW_TYPE) {
                    Map<String, Object> attr = new HashMap<>();
                    attr.put("height", headerMinHeight);
                    attr.put("moduleName", headerModuleName);
                    mViewTypeAttrs.add(attr);
                    viewType = mViewTypeAttrs.size() - 1;
                    getRecycledViewPool().setMaxRecycledViews(viewType, (int) Math.ceil(windowheight / PixelUtil.toPixelFromDIP(headerMinHeight)) + 10);
                }
                mDataSource.add(new IndexPath(
                        i,
                        HEADER_ROWNUM,
                        viewType,
                        headerHeight,
                        headerMinHeight,
                        Arguments.toBundle(section.hasKey("headerProps") ? section.getMap("headerProps") : null),
                        section.hasKey("headerBackgroundColor") ? section.getInt("headerBackgroundColor") : Color.argb(0, 0, 0, 0),
                        0,
                        0));
            }
            ReadableArray rows = section.getArray("rows");
            int rowCount = rows.size();
            for (int j = 0; j < rowCount; j++) {
                ReadableMap row = rows.getMap(j);
                float height = (float) row.getDouble("height");
                String moduleName = (row.hasKey("moduleName") && !row.isNull("moduleName")) ? row.getString("moduleName") : "";
                if (moduleName.isEmpty()) {
                    moduleName = "null";
                }
                float minHeight = height > 0.001f ? height : (float) row.getDouble("minHeight");
                int viewType = findViewTypeAttr(moduleName, minHeight);
                if (viewType == NO_VIEW_TYPE) {
                    Map<String, Object> attr = new HashMap<>();
                    attr.put("height", minHeight);
                    attr.put("moduleName", moduleName);
                    mViewTypeAttrs.add(attr);
                    viewType = mViewTypeAttrs.size() - 1;
                    getRecycledViewPool().setMaxRecycledViews(viewType, (int) Math.ceil(windowheight / PixelUtil.toPixelFromDIP(minHeight)) + 10);
                }
                mDataSource.add(new IndexPath(
                        i,
                        j,
                        viewType,
                        height,
                        minHeight,
                        Arguments.toBundle(row.hasKey("props") ? row.getMap("props") : null),
                        row.hasKey("backgroundColor") ? row.getInt("backgroundColor") : Color.WHITE,
                        row.hasKey("pressInBackgroundColor") ? row.getInt("pressInBackgroundColor") : Color.WHITE,
                        row.hasKey("selectedBackgroundColor") ? row.getInt("selectedBackgroundColor") : Color.WHITE));
            }
            float footerHeight = (float) section.getDouble("footerHeight");
            if (Math.abs(footerHeight) > 0.001f) {
                String footerModuleName = section.hasKey("footerModuleName") && !section.isNull("footerModuleName") ? section.getString("footerModuleName") : "";
                if (footerModuleName.isEmpty()) {
                    footerModuleName = "null";
                }
                float footerMinHeight = footerHeight > 0.001f ? footerHeight : (float) section.getDouble("footerMinHeight");
                int viewType = findViewTypeAttr(footerModuleName, footerMinHeight);
                if (viewType == NO_VIEW_TYPE) {
                    Map<String, Object> attr = new HashMap<>();
                    attr.put("height", footerMinHeight);
                    attr.put("moduleName", footerModuleName);
                    mViewTypeAttrs.add(attr);
                    viewType = mViewTypeAttrs.size() - 1;
                    getRecycledViewPool().setMaxRecycledViews(viewType, (int) Math.ceil(windowheight / PixelUtil.toPixelFromDIP(footerMinHeight)) + 10);
                }
                mDataSource.add(new IndexPath(
                        i,
                        FOOTER_ROWNUM,
                        viewType,
                        footerHeight,
                        footerMinHeight,
                        Arguments.toBundle(section.hasKey("footerProps") ? section.getMap("footerProps") : null),
                        section.hasKey("footerBackgroundColor") ? section.getInt("footerBackgroundColor") : Color.argb(0, 0, 0, 0),
                        0,
                        0));
            }
            // Header and footer counts are 0 or 1, using the same 0.001 test that decided whether
            // those entries were appended, so the counts match the entries just added.
            SparseArray<Integer> sectionSize = new SparseArray<>();
            sectionSize.put(SectionPart.Header.ordinal(), Math.abs(headerHeight) > 0.001f ? 1 : 0);
            sectionSize.put(SectionPart.Content.ordinal(), rowCount);
            sectionSize.put(SectionPart.Footer.ordinal(), Math.abs(footerHeight) > 0.001f ? 1 : 0);
            mSectionSize.add(sectionSize);
        }
        // A full refresh rebinds every visible row; index labels are resent only if indexes are
        // enabled.
        getAdapter().notifyDataSetChanged();
        if (mIndexEnabled) {
            LoadIndexes();
        }
    }

    /**
     * Changes one header, footer or content row of an existing section and notifies only that
     * position. For headers and footers a height with magnitude over 0.001 adds or replaces the
     * entry and a zero height removes it; content rows can only be replaced here, never added or
     * removed.
     */
    public void updateData(int section, int row, ReadableMap data) {
        if (section < mSectionSize.size()) {
            float windowheight = ViewUtils.getWindowHeight(((ThemedReactContext) getContext()).getCurrentActivity());
            if (row == RCTRecyclerView.HEADER_ROWNUM) {
                float headerHeight = (float) data.getDouble("headerHeight");
                if (Math.abs(headerHeight) > 0.001f) {
                    String headerModuleName = data.hasKey("headerModuleName") && !data.isNull("headerModuleName") ? data.getString("headerModuleName") : "";
                    if (headerModuleName.isEmpty()) {
                        headerModuleName = "null";
                    }
                    float headerMinHeight = headerHeight > 0.001f ? headerHeight : (float) data.getDouble("headerMinHeight");
                    int viewType = findViewTypeAttr(headerModuleName, headerMinHeight);
                    if (viewType == RCTRecyclerView.NO_VIEW_TYPE) {
                        Map<String, Object> attr = new HashMap<>();
                        attr.put("height", headerMinHeight);
                        attr.put("moduleName", headerModuleName);
                        mViewTypeAttrs.add(attr);
                        viewType = mViewTypeAttrs.size() - 1;
                        getRecycledViewPool().setMaxRecycledViews(viewType, (int) Math.ceil(windowheight / PixelUtil.toPixelFromDIP(headerMinHeight)) + 10);
                    }
                    IndexPath indexPath = new IndexPath(
                            section,
                            RCTRecyclerView.HEADER_ROWNUM,
                            viewType,
                            headerHeight,
                            headerMinHeight,
                            Arguments.toBundle(data.hasKey("headerProps") ? data.getMap("headerProps") : null),
                            data.hasKey("headerBackgroundColor") ? data.getInt("headerBackgroundColor") : Color.argb(0, 0, 0, 0),
                            0,
                            0);
                    SparseArray<Integer> sectionSize = mSectionSize.get(section);
                    // With no header yet, the count becomes 1 and the header is inserted at the
                    // section's start, rows or not. Otherwise the existing header entry is replaced
                    // in place.
                    if (sectionSize.get(SectionPart.Header.ordinal()) == 0) {
                        sectionSize.put(SectionPart.Header.ordinal(), 1);
                        int position = findPosition(section, row);
                        mDataSource.add(position, indexPath);
                        getAdapter().notifyItemInserted(position);
                    } else {
                        int position = findPosition(section, row);
                        mDataSource.set(position, indexPath);
                        getAdapter().notifyItemChanged(position);
                    }
                } else {
                    // Removing a header that is not there does nothing and sends no index update.
                    SparseArray<Integer> sectionSize = mSectionSize.get(section);
                    if (sectionSize.get(SectionPart.Header.ordinal()) != 1) {
                        return;
                    }
                    int position = findPosition(section, row);
                    mDataSource.remove(position);
                    sectionSize.put(SectionPart.Header.ordinal(), 0);
                    getAdapter().notifyItemRemoved(position);
                }
                // Labels come from header props, so only header changes resend the index list.
                if (mIndexEnabled) {
                    LoadIndexes();
                }
            } else if (row == RCTRecyclerView.FOOTER_ROWNUM) {
                float footerHeight = (float) data.getDouble("footerHeight");
                if (Math.abs(footerHeight) > 0.001f) {
                    String footerModuleName = data.hasKey("footerModuleName") && !data.isNull("footerModuleName") ? data.getString("footerModuleName") : "";
                    if (footerModuleName.isEmpty()) {
                        footerModuleName = "null";
                    }
                    float footerMinHeight = footerHeight > 0.001f ? footerHeight : (float) data.getDouble("footerMinHeight");
                    int viewType = findViewTypeAttr(footerModuleName, footerMinHeight);
                    if (viewType == RCTRecyclerView.NO_VIEW_TYPE) {
                        Map<String, Object> attr = new HashMap<>();
                        attr.put("height", footerMinHeight);
                        attr.put("moduleName", footerModuleName);
                        mViewTypeAttrs.add(attr);
                        viewType = mViewTypeAttrs.size() - 1;
                        getRecycledViewPool().setMaxRecycledViews(viewType, (int) Math.ceil(windowheight / PixelUtil.toPixelFromDIP(footerMinHeight)) + 10);
                    }
                    IndexPath indexPath = new IndexPath(
                            section,
                            RCTRecyclerView.FOOTER_ROWNUM,
                            viewType,
                            footerHeight,
                            footerMinHeight,
                            Arguments.toBundle(data.hasKey("footerProps") ? data.getMap("footerProps") : null),
                            data.hasKey("footerBackgroundColor") ? data.getInt("footerBackgroundColor") : Color.argb(0, 0, 0, 0),
                            0,
                            0);
                    SparseArray<Integer> sectionSize = mSectionSize.get(section);
                    if (sectionSize.get(SectionPart.Footer.ordinal()) == 0) {
                        // A new footer goes directly after the section's last row, or its header.
                        sectionSize.put(SectionPart.Footer.ordinal(), 1);
                        int position = findPosition(section, row);
                        mDataSource.add(position, indexPath);
                        getAdapter().notifyItemInserted(position);
                    } else {
                        int position = findPosition(section, row);
                        mDataSource.set(position, indexPath);
                        getAdapter().notifyItemChanged(position);
                    }
                } else {
                    // Removing a footer that is not there does nothing.
                    SparseArray<Integer> sectionSize = mSectionSize.get(section);
                    if (sectionSize.get(SectionPart.Footer.ordinal()) == 1) {
                        int position = findPosition(section, row);
                        mDataSource.remove(position);
                        sectionSize.put(SectionPart.Footer.ordinal(), 0);
                        getAdapter().notifyItemRemoved(position);
                    }
                }
            } else {
                // findPosition gives -1 for a row at or past the section's count, in which case
                // nothing changes.
                int position = findPosition(section, row);
                if (position != -1) {
                    String moduleName = data.getString("moduleName");
                    if (moduleName.isEmpty()) {
                        moduleName = "null";
                    }
                    float height = (float) data.getDouble("height");
                    float minHeight = height > 0.001f ? height : (float) data.getDouble("minHeight");
                    int viewType = findViewTypeAttr(moduleName, minHeight);
                    if (viewType == RCTRecyclerView.NO_VIEW_TYPE) {
                        Map<String, Object> attr = new HashMap<>();
                        attr.put("height", minHeight);
                        attr.put("moduleName", moduleName);
                        mViewTypeAttrs.add(attr);
                        viewType = mViewTypeAttrs.size() - 1;
                        getRecycledViewPool().setMaxRecycledViews(viewType, (int) Math.ceil(windowheight / PixelUtil.toPixelFromDIP(minHeight)) + 10);
                    }
                    // Colors missing from data keep the replaced entry's values instead of
                    // defaulting to white as in initData.
                    IndexPath preIndexPath = mDataSource.get(position);
                    IndexPath indexPath = new IndexPath(
                            section,
                            row,
                            viewType,
                            height,
                            minHeight,
                            Arguments.toBundle(data.hasKey("props") ? data.getMap("props") : null),
                            data.hasKey("backgroundColor") ? data.getInt("backgroundColor") : preIndexPath.getBackgroundColor(),
                            data.hasKey("pressInBackgroundColor") ? data.getInt("pressInBackgroundColor") : preIndexPath.getPressInBackgroundColor(),
                            data.hasKey("selectedBackgroundColor") ? data.getInt("selectedBackgroundColor") : preIndexPath.getSelectedBackgroundColor());
                    mDataSource.set(position, indexPath);
                    getAdapter().notifyItemChanged(position);
                }
            }
        }
    }

    public void addData(int section, int row, ReadableArray rows) {
        if (section >= 0 && section < mSectionSize.size()) {
            SparseArray<Integer> sectionSize = mSectionSize.get(section);
            int count = sectionSize.get(SectionPart.Content.ordinal());
            if (row >= 0 && row <= count) {
                // Appending at row == count places the new rows just after the current last row,
                // or the header, or at the section's start. Any other row inserts in front of the
                // row currently at that index. The count is updated first, so findPosition answers
                // for row == count too.
                sectionSize.put(SectionPart.Content.ordinal(), rows.size() + count);
                int position = findPosition(section, row);
                float windowheight = ViewUtils.getWindowHeight(((ThemedReactContext) getContext()).getCurrentActivity());
                for (int i = 0; i < rows.size(); i++) {
                    ReadableMap rowData = rows.getMap(i);
                    float height = (float) rowData.getDouble("height");
                    String moduleName = (rowData.hasKey("moduleName") && !rowData.isNull("moduleName")) ? rowData.getString("moduleName") : "";
                    if (moduleName.isEmpty()) {
                        moduleName = "null";
                    }
                    float minHeight = height > 0.001f ? height : (float) rowData.getDouble("minHeight");
                    int viewType = findViewTypeAttr(moduleName, minHeight);
                    if (viewType == RCTRecyclerView.NO_VIEW_TYPE) {
                        Map<String, Object> attr = new HashMap<>();
                        attr.put("height", minHeight);
                        attr.put("moduleName", moduleName);
                        mViewTypeAttrs.add(attr);
                        viewType = mViewTypeAttrs.size() - 1;
                        getRecycledViewPool().setMaxRecycledViews(viewType, (int) Math.ceil(windowheight / PixelUtil.toPixelFromDIP(minHeight)) + 10);
                    }
                    IndexPath indexPath = new IndexPath(
                            section,
                            row + i,
                            viewType,
                            height,
                            minHeight,
                            Arguments.toBundle(rowData.hasKey("props") ? rowData.getMap("props") : null),
                            rowData.hasKey("backgroundColor") ? rowData.getInt("backgroundColor") : Color.WHITE,
                            rowData.hasKey("pressInBackgroundColor") ? rowData.getInt("pressInBackgroundColor") : Color.WHITE,
                            rowData.hasKey("selectedBackgroundColor") ? rowData.getInt("selectedBackgroundColor") : Color.WHITE);
                    mDataSource.add(position + i, indexPath);
                }
                // Shifts the row numbers of the old rows that now follow the inserted block.
                // Example: count 3 and two rows inserted at row 1 at position p: old rows 1 and 2
                // move to p + 2 and p + 3, the loop covers exactly those two (count - row = 2) and
                // renumbers them 3 and 4. Appending at row == count makes the range empty.
                for (int i = position + rows.size(); i < position + rows.size() + count - row; i++) {
                    mDataSource.get(i).setRow(mDataSource.get(i).getRow() + rows.size());
                }
                // Only the inserted range is notified; shifted rows keep their holders, and their
                // bundles already hold the new row numbers for click events and later binds.
                getAdapter().notifyItemRangeInserted(position, rows.size());
            }
        }
    }

    /**
     * Moves one content row within a section and replaces its data with the given row map. Both
     * rows must be inside the current count, and the count itself does not change.
     */
    public void moveData(int section, int frRow, int toRow, ReadableMap row) {
        if (section >= 0 && section < mSectionSize.size()) {
            SparseArray<Integer> sectionSize = mSectionSize.get(section);
            int count = sectionSize.get(SectionPart.Content.ordinal());
            if (frRow >= 0 && frRow < count && toRow >= 0 && toRow < count) {
                float windowheight = ViewUtils.getWindowHeight(((ThemedReactContext) getContext()).getCurrentActivity());
                String moduleName = row.getString("moduleName");
                if (moduleName.isEmpty()) {
                    moduleName = "null";
                }
                float height = (float) row.getDouble("height");
                float minHeight = height > 0.001f ? height : (float) row.getDouble("minHeight");
                int viewType = findViewTypeAttr(moduleName, minHeight);
                if (viewType == RCTRecyclerView.NO_VIEW_TYPE) {
                    Map<String, Object> attr = new HashMap<>();
                    attr.put("height", minHeight);
                    attr.put("moduleName", moduleName);
                    mViewTypeAttrs.add(attr);
                    viewType = mViewTypeAttrs.size() - 1;
                    getRecycledViewPool().setMaxRecycledViews(viewType, (int) Math.ceil(windowheight / PixelUtil.toPixelFromDIP(minHeight)) + 10);
                }
                // Both positions are taken before the list changes, which works because the move
                // stays inside one section.
                int frPosition = findPosition(section, frRow);
                int toPosition = findPosition(section, toRow);
                // Rows between the two positions shift by one toward the gap. Example: moving row
                // 1 to row 3 turns old rows 2 and 3 into 1 and 2, removes old row 1 and inserts
                // the new entry where old row 3 sat, giving 0, 1, 2, 3 (new), 4. Moving row 3 to
                // row 1 instead renumbers old rows 1 and 2 to 2 and 3.
                if (frPosition < toPosition) {
                    for (int i = frPosition + 1; i <= toPosition; i++) {
                        IndexPath indexPath = mDataSource.get(i);
                        indexPath.setRow(indexPath.getRow() - 1);
                    }
                } else if (toPosition < frPosition) {
                    for (int i = toPosition; i < frPosition; i++) {
                        IndexPath indexPath = mDataSource.get(i);
                        indexPath.setRow(indexPath.getRow() + 1);
                    }
                }
                IndexPath preIndexPath = mDataSource.get(frPosition);
                mDataSource.remove(frPosition);
                IndexPath indexPath = new IndexPath(
                        section,
                        toRow,
                        viewType,
                        height,
                        minHeight,
                        Arguments.toBundle(row.hasKey("props") ? row.getMap("props") : null),
                        row.hasKey("backgroundColor") ? row.getInt("backgroundColor") : preIndexPath.getBackgroundColor(),
                        row.hasKey("pressInBackgroundColor") ? row.getInt("pressInBackgroundColor") : preIndexPath.getPressInBackgroundColor(),
                        row.hasKey("selectedBackgroundColor") ? row.getInt("selectedBackgroundColor") : preIndexPath.getSelectedBackgroundColor());
                // After the removal at frPosition, inserting at toPosition puts the entry right
                // after the row that was at toPosition when moving down, and right before it when
                // moving up.
                mDataSource.add(toPosition, indexPath);
                // Move, then change: the holder moves to its new place and is then rebound with
                // the rebuilt entry.
                getAdapter().notifyItemMoved(frPosition, toPosition);
                getAdapter().notifyItemChanged(toPosition);
            }
        }
    }

    /**
     * Sends onLoadIndexes with the non-empty label props of headers, in section order. Sections
     * without a header or label add nothing, so an array index need not equal the section number.
     */
    private void LoadIndexes() {
        WritableArray indexes = Arguments.createArray();
        for (int i = 0; i < mSectionSize.size(); i++) {
            SparseArray<Integer> sectionSize = mSectionSize.get(i);
            if (sectionSize.get(SectionPart.Header.ordinal()) == 1) {
                int position = findPosition(i, RCTRecyclerView.HEADER_ROWNUM);
                if (position != -1) {
                    IndexPath indexPath = mDataSource.get(position);
                    // Reads from a copy of the props, so the entry's own bundle is not touched.
                    Bundle props = new Bundle(indexPath.getProps());
                    if (props.containsKey("label") && !props.getString("label").isEmpty()) {
                        indexes.pushString(props.getString("label"));
                    }
                }
            }
        }
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("type", "onLoadIndexes");
        writableMap.putArray("params", indexes);
        sendEvent(writableMap);
    }


    /**
     * Linear search that returns the first type with the same module name and a stored height
     * within 0.001 of the requested one; the stored Float is unboxed for the comparison.
     */
    private int findViewTypeAttr(String moduleName, float height) {
        for (int i = 0; i < mViewTypeAttrs.size(); i++) {
            Map<String, Object> attr = (Map<String, Object>) mViewTypeAttrs.get(i);
            if (((String) attr.get("moduleName")).equals(moduleName) && Math.abs(((float) attr.get("height")) - height) < 0.001f) {
                return i;
            }
        }
        return RCTRecyclerView.NO_VIEW_TYPE;
    }

    /**
     * Turns a section and row into an adapter position by summing counts from mSectionSize,
     * relying on mDataSource holding each section as header, rows, footer, in section order.
     * Returns -1 for a section out of range, a missing header or footer, or a row at or past the
     * count. Example with counts {1,3,1} and {0,2,1}: section 0's header is 0, its row 2 is 3, its
     * footer 4; section 1's row 0 is 5 and its footer 7.
     */
    public int findPosition(int section, int row) {
        if (section < 0 || section >= mSectionSize.size()) {
            return -1;
        }
        int position = 0;
        SparseArray<Integer> sectionSize = mSectionSize.get(section);
        if (row == RCTRecyclerView.HEADER_ROWNUM) {
            if (sectionSize.get(SectionPart.Header.ordinal()) == 0) {
                return -1;
            }
            // A header sits after all entries of earlier sections.
            for (int i = 0; i < section; i++) {
                sectionSize = mSectionSize.get(i);
                position += sectionSize.get(SectionPart.Header.ordinal());
                position += sectionSize.get(SectionPart.Content.ordinal());
                position += sectionSize.get(SectionPart.Footer.ordinal());
            }
        } else if (row == RCTRecyclerView.FOOTER_ROWNUM) {
            if (sectionSize.get(SectionPart.Footer.ordinal()) == 0) {
                return -1;
            }
            // A footer sits after the earlier sections plus its own header and rows.
            for (int i = 0; i <= section; i++) {
                sectionSize = mSectionSize.get(i);
                position += sectionSize.get(SectionPart.Header.ordinal());
                position += sectionSize.get(SectionPart.Content.ordinal());
                if (i < section) {
                    position += sectionSize.get(SectionPart.Footer.ordinal());
                }
            }
        } else {
            if (row >= sectionSize.get(SectionPart.Content.ordinal())) {
                return -1;
            }
            // A row sits after the earlier sections, its own header and the rows before it.
            for (int i = 0; i <= section; i++) {
                sectionSize = mSectionSize.get(i);
                position += sectionSize.get(SectionPart.Header.ordinal());
                if (i < section) {
                    position += sectionSize.get(SectionPart.Content.ordinal());
                    position += sectionSize.get(SectionPart.Footer.ordinal());
                } else {
                    position += row;
                }
            }
        }
        return position;
    }

    /**
     * Every JavaScript notification is one RCTRecyclerEvent for this view's id, with a type key
     * such as onPressCell or onBeginLoadMore telling them apart.
     */
    private void sendEvent(@Nullable WritableMap event) {
        eventDispatcher.dispatchEvent(new RCTRecyclerEvent(getId(), event));
    }

    /**
     * Besides the normal request, each call posts one measure-and-layout pass that the view runs
     * itself at its current size.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        post(measureAndLayout);
    }

    /**
     * When the helper reports a change, emits a React scroll event with its fling velocities; a
     * change reported while flinging clears mDoneFlinging, so the momentum-end poll in fling waits
     * another round.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (mOnScrollDispatchHelper.onScrollChanged(x, y)) {
            if (mFlinging) {
                mDoneFlinging = false;
            }
            ReactScrollViewHelper.emitScrollEvent(
                    this,
                    mOnScrollDispatchHelper.getXFlingVelocity(),
                    mOnScrollDispatchHelper.getYFlingVelocity());
        }
    }

    /**
     * While load-more is on, decides whether the list is near its end and sends onBeginLoadMore
     * once per arrival at the bottom.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (mIsLoadMore) {
            LayoutManager layoutManager = getLayoutManager();
            Adapter adapter = getAdapter();
            boolean isReachBottom;
            // GridLayoutManager is tested before LinearLayoutManager because it extends it. Grid
            // example: 20 items in 3 spans give 6 rows by integer division; last visible item 17
            // is in row 5, and 5 >= 6 - 1 counts as the bottom.
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                int rowCount = adapter.getItemCount() / gridLayoutManager.getSpanCount();
                int lastVisibleItemRowPosition = gridLayoutManager.findLastVisibleItemPosition() / gridLayoutManager.getSpanCount();
                isReachBottom = lastVisibleItemRowPosition >= rowCount - mReachBottomRow;
            } else if (layoutManager instanceof LinearLayoutManager) {
                // Linear example: 20 items with mReachBottomRow 1 reach the bottom once item 19 is
                // visible; a reach larger than the item count falls back to 1.
                int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                int rowCount = adapter.getItemCount();
                isReachBottom = lastVisibleItemPosition >= rowCount - (mReachBottomRow > rowCount ? 1 : mReachBottomRow);
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                // Staggered grids count as at the bottom when any span's last visible item is
                // beyond itemCount - mReachBottomRow * spanCount.
                int spanCount = staggeredGridLayoutManager.getSpanCount();
                int[] pos = new int[spanCount];
                pos = staggeredGridLayoutManager.findLastVisibleItemPositions(pos);
                isReachBottom = false;
                for (int i = 0; i < spanCount; i++) {
                    if (pos[i] > adapter.getItemCount() - mReachBottomRow * spanCount) {
                        isReachBottom = true;
                        break;
                    }
                }
            } else {
                isReachBottom = false;
            }
            // Leaving the bottom re-arms the latch; staying there sends nothing more.
            if (!isReachBottom) {
                mIsInBottom = false;
            } else if (!mIsInBottom) {
                mIsInBottom = true;
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("type", "onBeginLoadMore");
                sendEvent(writableMap);
            }
        }
    }

    /**
     * With scrolling disabled the list never intercepts, so touches go to the children. Once
     * RecyclerView claims a gesture, React is told a native gesture started, a begin-drag event
     * goes out and frame logging starts.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mScrollEnabled) {
            return false;
        }

        if (super.onInterceptTouchEvent(ev)) {
            NativeGestureUtil.notifyNativeGestureStarted(this, ev);
            ReactScrollViewHelper.emitScrollBeginDragEvent(this);
            mDragging = true;
            enableFpsListener();
            return true;
        }

        return false;
    }

    /**
     * With scrolling disabled, touches delivered to the list itself are not consumed either.
     * Velocity is tracked on every event so the drag end on ACTION_UP can report it; the event is
     * then passed on so RecyclerView scrolls and flings.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mScrollEnabled) {
            return false;
        }

        mVelocityHelper.calculateVelocity(ev);
        // ACTION_MASK strips the pointer index bits, so multi-touch variants compare as plain
        // actions.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP && mDragging) {
            ReactScrollViewHelper.emitScrollEndDragEvent(
                    this,
                    mVelocityHelper.getXVelocity(),
                    mVelocityHelper.getYVelocity());
            mDragging = false;
            disableFpsListener();
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Momentum events are only produced when requested or when scroll perf logging is on; the
     * fling itself and its returned result are unaffected.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        boolean ret = super.fling(velocityX, velocityY);
        if (mSendMomentumEvents || isScrollPerfLoggingEnabled()) {
            mFlinging = true;
            enableFpsListener();
            ReactScrollViewHelper.emitScrollMomentumBeginEvent(this);
            // Polls every MOMENTUM_DELAY: the first pass sets mDoneFlinging and reposts; if
            // onScrollChanged reported movement meanwhile, the flag is cleared and the poll
            // repeats, so the end event fires after one full delay with no reported scroll.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (mDoneFlinging) {
                        mFlinging = false;
                        disableFpsListener();
                        ReactScrollViewHelper.emitScrollMomentumEndEvent(RCTRecyclerView.this);
                    } else {
                        mDoneFlinging = true;
                        RCTRecyclerView.this.postOnAnimationDelayed(this, ReactScrollViewHelper.MOMENTUM_DELAY);
                    }
                }
            };
            postOnAnimationDelayed(r, ReactScrollViewHelper.MOMENTUM_DELAY);
        }
        return ret;
    }

    /**
     * Acts only when perf logging is configured; enable and disable use the same tag, so they pair
     * up.
     */
    private void enableFpsListener() {
        if (isScrollPerfLoggingEnabled()) {
            Assertions.assertNotNull(mFpsListener);
            Assertions.assertNotNull(mScrollPerfTag);
            mFpsListener.enable(mScrollPerfTag);
        }
    }

    private void disableFpsListener() {
        if (isScrollPerfLoggingEnabled()) {
            Assertions.assertNotNull(mFpsListener);
            Assertions.assertNotNull(mScrollPerfTag);
            mFpsListener.disable(mScrollPerfTag);
        }
    }

    /**
     * Needs both a listener and a non-empty tag; a null or empty tag turns logging off.
     */
    private boolean isScrollPerfLoggingEnabled() {
        return mFpsListener != null && mScrollPerfTag != null && !mScrollPerfTag.isEmpty();
    }

    /**
     * Attaches JavaScript-rendered content to the item view created under its parent tag. Content
     * for an unknown tag, such as one issued before removeAllItemContentViews, is dropped and not
     * recorded. If the item view's stored section and row map to an entry, that entry's props are
     * applied at once; otherwise the content gets them on the view's next bind.
     */
    public void addItemContentView(RCTRecyclerItemContentView contentView) {
        RCTRecyclerItemView anchorView = mItemViews.get(contentView.getParentTag());
        if(anchorView != null) {
            anchorView.addView(contentView);
            mItemContentViews.add(contentView);
            int position = findPosition(anchorView.getSection(), anchorView.getRow());
            if(position != -1) {
                IndexPath indexPath = mDataSource.get(position);
                anchorView.setContentOptions(indexPath.getProps());
            }
        }
    }

}
