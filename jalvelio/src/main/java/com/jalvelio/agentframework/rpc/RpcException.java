/*
 * Checked exception for RPC failures; RpcQueue treats it, even when wrapped, as a retryable RPC
 * fault.
 */
package com.jalvelio.agentframework.rpc;

import java.lang.reflect.InvocationTargetException;

public class RpcException extends InvocationTargetException {

  public RpcException() {
    super();
  }

  public RpcException(Throwable error) {
    super(error);
  }

  public RpcException(Throwable error, String message) {
    super(error, message);
  }
}
