/*
 * Immutable pair of a host name and a port number; neither value is validated.
 */
package com.jalvelio.util.net;

/**
 * A host and port.
 */
public class SocketAddress {
	private final String host;
	private final int port;

	public SocketAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
