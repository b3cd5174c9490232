package com.dorlavo.gpsonlineloc.mars.remote;

import android.content.Context;
import android.os.Bundle;

/**
 * The answer (cmd 124) to a kick-off push; when it ends the service stops.
 */
public class SingleLoginTaskWrapperStub extends TaskWrapperStub {
    public SingleLoginTaskWrapperStub(Context context, int cmdID, int channel, String uri, String host, int priority, boolean needAuthed, boolean sendOnly, Bundle userContext) {
        super(context, cmdID, channel, uri, host, priority, needAuthed, sendOnly, userContext);
    }
}
