package com.dorlavo.gpsonlineloc.mars.remote;

/**
 * Receives what MarsServiceProxy routes: a push or service message by its cmd id, and each
 * finished task.
 */
public interface PushMessageHandler {
    void process(int cmdId, int taskID, byte[] buffer);

    void process(IMarsTaskWrapper wrapper);
}
