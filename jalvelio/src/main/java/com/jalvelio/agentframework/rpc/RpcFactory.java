/*
 * Builds the RPC server and client factories bound to one port; RpcFacade keys its registry by
 * getPort.
 */
package com.jalvelio.agentframework.rpc;

import java.io.IOException;
import java.net.InetAddress;

public interface RpcFactory {
  int getPort();
  RpcServer getServerInstance() throws RpcException;

  /**
   * Client factory for a given address with the given credentials.
   */
  RpcClientFactory getClientFactory(InetAddress address, String username, String password) throws RpcException, IOException;
  RpcClientFactory getLocalClientFactory(String username, String password) throws RpcException, IOException;
  RpcClientFactory getLocalClientFactory() throws RpcException, IOException;

}
