/*
 * Contract for the connection settings a profile supplies: magic value, product ID, host and
 * ports.
 */
package com.dorlavo.gpsonlineloc.mars.service;

public interface MarsServiceProfile {

    short magic();

    short productID();

    String longLinkHost();

    int[] longLinkPorts();

    int shortLinkPort();
}
