package com.dorlavo.gpsonlineloc.mars.remote;

import android.content.Context;
import android.os.Bundle;

/**
 * A position upload (cmd 2 or 4); its user context is a coord row, whose id is marked sent when
 * the task ends well.
 */
public class PositionTaskWrapperStub extends TaskWrapperStub {
    public PositionTaskWrapperStub(Context context, int cmdID, int channel, String uri, String host, int priority, boolean needAuthed, boolean sendOnly, Bundle userContext) {
        super(context, cmdID, channel, uri, host, priority, needAuthed, sendOnly, userContext);
    }
}
