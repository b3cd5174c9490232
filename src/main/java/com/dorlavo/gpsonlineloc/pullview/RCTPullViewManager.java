/*
 * Registers RCTPullView with React Native and routes React children into it: an RCTPullHeaderView
 * child becomes the header and any other child becomes the content. Child counting, lookup and
 * removal by index go through the view's own React-child methods. JavaScript can send the
 * beginRefresh command with an animation flag and the endRefresh command, and the pulldownColor
 * prop is passed through to the view. topBeginRefresh and topEndRefresh are exported as bubbling
 * events for JavaScript handlers.
 */
package com.dorlavo.gpsonlineloc.pullview;

import android.support.annotation.Nullable;
import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTPullViewManager extends ViewGroupManager<RCTPullView> {

    /**
     * These are the command ids exported by getCommandsMap, and receiveCommand switches on the
     * same numbers, so the two must stay in step.
     */
    private static final int CMD_BEGIN_REFRESH = 1;
    private static final int CMD_END_REFRESH = 2;

    protected static final String REACT_CLASS = "RCTPullView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Maps each native event name to its bubbled handler prop and its capture-phase handler
        // prop on the JavaScript side.
        return MapBuilder.builder()
                .put(
                        "topBeginRefresh",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onBeginRefresh", "captured", "onBeginRefreshCapture")))
                .put(
                        "topEndRefresh",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onEndRefresh", "captured", "onEndRefreshCapture")))
                .build();
    }

    @Override
    public RCTPullView createViewInstance(ThemedReactContext context) {
        return new RCTPullView(context);
    }

    @Override
    public void addView(RCTPullView parent, View child, int index) {
        // The index is not used, so placement depends only on the child's type and not on its
        // position among the children.
        if (child instanceof RCTPullHeaderView) {
            parent.setHeaderView((RCTPullHeaderView)child);
        } else {
            parent.setContentView(child);
        }
    }

    @Override
    public int getChildCount(RCTPullView parent) {
        return parent.getReactChildCount();
    }

    @Override
    public View getChildAt(RCTPullView parent, int index) {
        return parent.getReactChildView(index);
    }

    @Override
    public void removeViewAt(RCTPullView parent, int index) {
        parent.removeReactChildViewAt(index);
    }

    @Override
    public void removeAllViews(RCTPullView parent) {
        super.removeAllViews(parent);
        parent.removeAllViews();
    }

    @ReactProp(name = "pulldownColor", customType = "Color")
    public void setPulldownColor(RCTPullView view, int value) {
        view.setPulldownColor(value);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // JavaScript dispatches commands by these names, so beginRefresh arrives here as 1 and
        // endRefresh as 2.
        return MapBuilder.of("beginRefresh", CMD_BEGIN_REFRESH,
                             "endRefresh",   CMD_END_REFRESH);
    }

    @Override
    public void receiveCommand(RCTPullView root, int commandId, @Nullable ReadableArray args) {
        // A command id that matches no case is ignored.
        switch (commandId) {
            case CMD_BEGIN_REFRESH: {
                // beginRefresh requires args to hold the animation flag as a boolean at index 0,
                // and the first autoRefresh argument is always true.
                boolean withAnimation = args.getBoolean(0);
                root.autoRefresh(true, withAnimation);
            } break;
            case CMD_END_REFRESH: {
                // endRefresh does not read args.
                root.refreshComplete();
            } break;
        }
    }
}
