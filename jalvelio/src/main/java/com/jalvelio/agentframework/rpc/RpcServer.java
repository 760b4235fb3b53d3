package com.jalvelio.agentframework.rpc;

import java.io.IOException;

/**
 * Serves handlers over RPC: each is reached by the name of the interface it was added for.
 */
public interface RpcServer {
	<T> void addHandler(Class<T> rpcInterface, T handler) throws RpcException;

	/**
	 * Every call is let in only when the authenticator accepts its user and password; without one,
	 * every call is.
	 */
	void setAuthenticator(RpcAuthenticator authenticator);

	void start() throws IOException;

	void stop();
}
