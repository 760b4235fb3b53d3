/*
 * No-op RpcListener base: each callback does nothing, so subclasses override only the events they
 * care about.
 */
package com.jalvelio.agentframework.rpc;

import java.lang.reflect.Method;

public abstract class RpcListenerAdapter implements RpcListener {
	public void onBeforeInvoke(Class<?> rpcInterface, Method method, Object[] args) {}

	public void onErrorInvoke(Class<?> rpcInterface, Method method, Object[] args, Throwable e) {}

	public void onSuccessInvoke(Class<?> rpcInterface, Method method, Object[] args) {}
}
