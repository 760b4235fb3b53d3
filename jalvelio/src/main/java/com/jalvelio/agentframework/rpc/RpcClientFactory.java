/*
 * Creates client proxies for an RPC interface, optionally at a given URL.
 */
package com.jalvelio.agentframework.rpc;

public interface RpcClientFactory {
  <T> T getInstance(Class<T> rpcInterface, String url);
  <T> T getInstance(Class<T> rpcInterface);
}
