/*
 * Maps a username and password to rights, or throws SecurityException.
 */
package com.jalvelio.agentframework.rpc;

public interface RpcAuthenticator {
  String[] getUserRights(String username, String password) throws SecurityException;
}
