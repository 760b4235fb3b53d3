/*
 * Callbacks around each RPC proxy call: before it, and after it either on success or with the
 * thrown error.
 */
package com.jalvelio.agentframework.rpc;

import java.lang.reflect.Method;

public interface RpcListener {
	void onBeforeInvoke(Class<?> rpcInterface, Method method, Object[] args);

	void onErrorInvoke(Class<?> rpcInterface, Method method, Object[] args, Throwable e);

	void onSuccessInvoke(Class<?> rpcInterface, Method method, Object[] args);
}
