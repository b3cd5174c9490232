/*
 * Connects RCTRecyclerView to React Native. It exposes enum ordinals as view constants, so
 * JavaScript sends integers that the prop setters turn back into enum values. It maps scroll and
 * "topEvent" direct events to JavaScript handler names, forwards props to view setters, and
 * dispatches numeric commands to data and scroll methods on the view. Children are kept only when
 * they are RCTRecyclerItemContentView instances, and adding, counting, fetching and removing all
 * go through the view's item-content list instead of the ordinary ViewGroup child list. The
 * optional FpsListener is handed to every view it creates.
 */
package com.dorlavo.gpsonlineloc.recyclerview;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.FpsListener;
import com.facebook.react.views.scroll.ScrollEventType;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class RCTRecyclerViewManager extends ViewGroupManager<RCTRecyclerView> {
  public static final String REACT_CLASS = "RCTRecyclerView";
  /**
   * These ids must match getCommandsMap, since JavaScript dispatches commands by these numbers.
   */
  private static final int COMMAND_SCROLL_TO = 1;
  private static final int COMMAND_INIT_DATA = 2;
  private static final int COMMAND_UPDATE_DATA = 3;
  private static final int COMMAND_ADD_DATA = 4;
  private static final int COMMAND_MOVE_DATA = 5;
  /**
   * Stays null when the no-argument constructor is used, and that null is passed on to each
   * created view.
   */
  @Nullable
  private FpsListener mFpsListener = null;

  public RCTRecyclerViewManager(@Nullable FpsListener fpsListener) {
    mFpsListener = fpsListener;
  }

  public RCTRecyclerViewManager() {
    this(null);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public void addView(RCTRecyclerView parent, View child, int index) {
    // Children of any other type are dropped without error, and the index argument is not used.
    if (child instanceof RCTRecyclerItemContentView) {
      parent.addItemContentView((RCTRecyclerItemContentView) child);
    }
  }

  @Override
  public int getChildCount(RCTRecyclerView parent) {
    return parent.getItemContentViewCount();
  }

  @Override
  public View getChildAt(RCTRecyclerView parent, int index) {
    return parent.getItemContentView(index);
  }

  @Override
  public void removeViewAt(RCTRecyclerView parent, int index) {
    parent.removeItemContentViewAt(index);
  }

  /**
   * The values are enum ordinals, so they follow declaration order. Reordering either enum changes
   * the numbers JavaScript sends and breaks the values()[n] lookups in the prop setters.
   */
  @Override
  public Map<String, Object> getExportedViewConstants() {
    Map<String, Object> map = new HashMap<>();
    Map<String, Object> recyclerStyle = new HashMap<String, Object>() {{
      put("PlainLinear", RCTRecyclerView.RecyclerStyle.PlainLinear.ordinal());
      put("GroupedLinear", RCTRecyclerView.RecyclerStyle.GroupedLinear.ordinal());
      put("Grid", RCTRecyclerView.RecyclerStyle.Grid.ordinal());
      put("StaggeredGrid", RCTRecyclerView.RecyclerStyle.StaggeredGrid.ordinal());
    }};
    Map<String, Object> separatorStyle = new HashMap<String, Object>() {{
      put("None", RCTRecyclerView.SeparatorStyle.None.ordinal());
      put("SingleLine", RCTRecyclerView.SeparatorStyle.SingleLine.ordinal());
      put("SingleLineEtched", RCTRecyclerView.SeparatorStyle.SingleLineEtched.ordinal());
    }};
    map.put("RecyclerStyle", recyclerStyle);
    map.put("SeparatorStyle", separatorStyle);
    return map;
  }

  @Nullable
  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    return createExportedCustomDirectEventTypeConstants();
  }

  /**
   * Static, so it can be used without an instance. Each key is a native event name and each
   * registrationName is the JavaScript prop that receives it. For example, "topEvent" reaches
   * onEvent.
   */
  public static Map createExportedCustomDirectEventTypeConstants() {
    return MapBuilder.builder()
        .put(ScrollEventType.SCROLL.getJSEventName(), MapBuilder.of("registrationName", "onScroll"))
        .put(ScrollEventType.BEGIN_DRAG.getJSEventName(), MapBuilder.of("registrationName", "onScrollBeginDrag"))
        .put(ScrollEventType.END_DRAG.getJSEventName(), MapBuilder.of("registrationName", "onScrollEndDrag"))
        .put(ScrollEventType.MOMENTUM_BEGIN.getJSEventName(), MapBuilder.of("registrationName", "onMomentumScrollBegin"))
        .put(ScrollEventType.MOMENTUM_END.getJSEventName(), MapBuilder.of("registrationName", "onMomentumScrollEnd"))
        .put("topEvent", MapBuilder.of("registrationName", "onEvent"))
        .build();
  }

  @Override
  public RCTRecyclerView createViewInstance(ThemedReactContext reactContext) {
    return new RCTRecyclerView(reactContext, mFpsListener);
  }

  @Override
  public void onDropViewInstance(RCTRecyclerView view) {
    // Item content views are removed and the adapter detached before the base class drops the
    // view, so nothing keeps referring to the dropped instance.
    view.removeAllItemContentViews();
    view.setAdapter(null);
    super.onDropViewInstance(view);
  }

  @ReactProp(name="recyclerStyle", defaultInt=0)
  public void setRecyclerStyle(RCTRecyclerView view, int recyclerStyle) {
    // The int indexes values() directly. The default 0 selects the first declared style, and a
    // number outside the enum's range throws ArrayIndexOutOfBoundsException.
    view.setRecyclerStyle(RCTRecyclerView.RecyclerStyle.values()[recyclerStyle]);
  }

  /**
   * The default 1 selects the separator style with ordinal 1, not ordinal 0.
   */
  @ReactProp(name="separatorStyle", defaultInt=1)
  public void setSeparatorStyle(RCTRecyclerView view, int separatorStyle) {
    view.setSeparatorStyle(RCTRecyclerView.SeparatorStyle.values()[separatorStyle]);
  }

  /**
   * customType "Color" has React Native convert a JavaScript color into an ARGB int before this
   * setter runs.
   */
  @ReactProp(name = "separatorColor", customType = "Color")
  public void setSeparatorColor(RCTRecyclerView view, int separatorColor) {
    view.setSeparatorColor(separatorColor);
  }

  @ReactProp(name = "scrollEnabled")
  public void setScrollEnabled(RCTRecyclerView view, boolean value) {
    view.setScrollEnabled(value);
  }

  @ReactProp(name = "scrollPerfTag")
  public void setScrollPerfTag(RCTRecyclerView view, String value) {
    view.setScrollPerfTag(value);
  }

  @ReactProp(name = "sendMomentumEvents")
  public void setSendMomentumEvents(RCTRecyclerView view, boolean value) {
    view.setSendMomentumEvents(value);
  }

  @ReactProp(name = "bounces")
  public void setBounces(RCTRecyclerView view, boolean value) {
    view.setBounces(value);
  }

  @ReactProp(name = "alwaysBounceVertical")
  public void setAlwaysBounceVertical(RCTRecyclerView view, boolean value) {
    view.setAlwaysBounceVertical(value);
  }

  @ReactProp(name = "autoFocus")
  public void setAutoFocus(RCTRecyclerView view, boolean value) {
    view.setAutoFocus(value);
  }

  @ReactProp(name = "autoFocusAnimate")
  public void setAutoFocusAnimate(RCTRecyclerView view, boolean value) {
    view.setAutoFocusAnimate(value);
  }

  /**
   * Defaults to true, whereas the other boolean props here fall back to false when unset.
   */
  @ReactProp(name = "allowsToggle", defaultBoolean = true)
  public void setAllowsToggle(RCTRecyclerView view, boolean value) {
    view.setAllowsToggle(value);
  }

  @ReactProp(name = "allowsMultipleSelection")
  public void setAllowsMultipleSelection(RCTRecyclerView view, boolean value) {
    view.setAllowsMultipleSelection(value);
  }

  @ReactProp(name = "emptyInsets")
  public void setEmptyInsets(RCTRecyclerView view, boolean value) {
    view.setEmptyInsets(value);
  }

  @ReactProp(name = "isLoadMore")
  public void setIsLoadMore(RCTRecyclerView view, boolean value) {
    view.setIsLoadMore(value);
  }

  @ReactProp(name = "indexEnabled")
  public void setIndexEnabled(RCTRecyclerView view, boolean value) {
    view.setIndexEnabled(value);
  }

  /**
   * json, filter and filterArgs are passed through as raw strings and can be null when the prop is
   * cleared.
   */
  @ReactProp(name="json")
  public void setJson(RCTRecyclerView view, @Nullable String value) {
    view.setJson(value);
  }

  @ReactProp(name="filter")
  public void setFilter(RCTRecyclerView view, @Nullable String value) {
    view.setFilter(value);
  }

  @ReactProp(name="filterArgs")
  public void setFilterArgs(RCTRecyclerView view, @Nullable String value) {
    view.setFilterArgs(value);
  }

  @Override
  public  Map<String,Integer> getCommandsMap() {
    return MapBuilder.of(
        "scrollTo", COMMAND_SCROLL_TO,
        "initData", COMMAND_INIT_DATA,
        "updateData", COMMAND_UPDATE_DATA,
        "addData", COMMAND_ADD_DATA,
        "moveData", COMMAND_MOVE_DATA
    );
  }

  @Override
  public void receiveCommand(RCTRecyclerView root, int commandId, @Nullable ReadableArray args) {
    switch (commandId) {
      case COMMAND_SCROLL_TO: {
        int section = args.getInt(0);
        int row = args.getInt(1);
        boolean animated = args.getBoolean(2);
        // findPosition returns -1 when the section/row pair has no position, and the list then
        // scrolls to the top. For example, scrollTo(2, 5, true) smooth-scrolls to the position for
        // section 2, row 5, or to 0 if there is none.
        int position = root.findPosition(section, row);
        if (position != -1) {
          if (animated) {
            root.smoothScrollToPosition(position);
          } else {
            root.scrollToPosition(position);
          }
        } else {
          if (animated) {
            root.smoothScrollToPosition(0);
          } else {
            root.scrollToPosition(0);
          }
        }
        break;
      }
      case COMMAND_INIT_DATA: {
        ReadableArray array = args.getArray(0);
        // A null or empty array is ignored, so initData with [] leaves the current data in place.
        if (array != null && array instanceof ReadableArray && array.size() > 0) {
          root.initData(array);
        }
        break;
      }
      case COMMAND_UPDATE_DATA: {
        int section = args.getInt(0);
        int row = args.getInt(1);
        ReadableMap map = args.getMap(2);
        // The section/row update is skipped when no map is passed.
        if (map != null && map instanceof ReadableMap) {
          root.updateData(section, row, map);
        }
        break;
      }
      case COMMAND_ADD_DATA: {
        int section = args.getInt(0);
        int row = args.getInt(1);
        ReadableArray array = args.getArray(2);
        // An empty or missing array means nothing is added at the given section and row.
        if (array != null && array instanceof ReadableArray && array.size() > 0) {
          root.addData(section, row, array);
        }
        break;
      }
      case COMMAND_MOVE_DATA: {
        // Arguments are section, fromRow, toRow, then a map passed to moveData alongside the move.
        int section = args.getInt(0);
        int fromRow = args.getInt(1);
        int toRow = args.getInt(2);
        ReadableMap map = args.getMap(3);
        if (map != null && map instanceof ReadableMap) {
          root.moveData(section, fromRow, toRow, map);
        }
        break;
      }
      // Unknown command ids are ignored.
      default:
        break;
    }
  }
}
