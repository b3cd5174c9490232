package com.dorlavo.gpsonlineloc.recyclerview;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Carries one map from a recycler view to JS as "topEvent", which the manager maps to onEvent.
 */
public class RCTRecyclerEvent extends Event<RCTRecyclerEvent> {

    public static final String EVENT_NAME = "topEvent";

    private final WritableMap mData;

    public RCTRecyclerEvent(int viewTag, WritableMap data) {
        super(viewTag);
        mData = data;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public boolean canCoalesce() {
        return false;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mData);
    }
}
