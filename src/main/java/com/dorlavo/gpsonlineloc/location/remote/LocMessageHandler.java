/*
 * Callback that receives a message's command id and raw bytes.
 */
package com.dorlavo.gpsonlineloc.location.remote;

public interface LocMessageHandler {
    void process(int cmdid, byte[] message);
}
