/*
 * Supplies constant connection settings through MarsServiceProfile: a protocol magic value, a
 * product ID, one long-link host with a single port, and port 80 for short links.
 */
package com.dorlavo.gpsonlineloc.mars.service;

public class DebugMarsServiceProfile implements MarsServiceProfile {

	private static final short MAGIC = 0x110;
	private static final short PRODUCT_ID = 1;
	private static final String LONG_LINK_HOST = "203.0.113.10";
	private static final int[] LONG_LINK_PORTS = { 9998};
	private static final int SHORT_LINK_PORT = 80;

	@Override
	public short magic() {
		return MAGIC;
	}

	@Override
	public short productID() {
		return PRODUCT_ID;
	}

	@Override
	public String longLinkHost() {
		return LONG_LINK_HOST;
	}

	@Override
	public int[] longLinkPorts() {
		// Returns the static array itself, so a caller that writes into it changes the ports that
		// every later call sees.
		return LONG_LINK_PORTS;
	}

	@Override
	public int shortLinkPort() {
		return SHORT_LINK_PORT;
	}

}
