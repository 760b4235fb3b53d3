/*
 * Dynamic-proxy handler that forwards each call either to a target object by reflection or to
 * another handler. It reports the call to every RpcListener from Manager before the call and again
 * after its success or failure. Each constructor sets exactly one of delegate and handlerDelegate.
 */
package com.jalvelio.agentframework.rpc;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.util.exceptions.ArgumentNullException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class RpcInvocationSniffer<T> implements InvocationHandler {
  private final T delegate;
  private final Class<T> rpcInterface;
  private final InvocationHandler handlerDelegate;

  
  public RpcInvocationSniffer(T delegate, Class<T> rpcInterface) {
    super();

    if (delegate == null) {
      throw new ArgumentNullException("delegate");
    }
    if (rpcInterface == null) {
      throw new ArgumentNullException("rpcInterface");
    }

    this.delegate = delegate;
    this.handlerDelegate = null;
    this.rpcInterface = rpcInterface;
  }

  public RpcInvocationSniffer(InvocationHandler handlerDelegate, Class<T> rpcInterface) {
    super();

    if (handlerDelegate == null) {
      throw new ArgumentNullException("handlerDelegate");
    }
    if (rpcInterface == null) {
      throw new ArgumentNullException("rpcInterface");
    }

    this.delegate = null;
    this.handlerDelegate = handlerDelegate;
    this.rpcInterface = rpcInterface;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

    // Listeners are read once per call, so the same set gets the before and after events; an
    // exception from onBeforeInvoke stops the call.
    final RpcListener[] listeners = Manager.getInstance().getRpcListeners();

    // Every listener is notified before the call and again on success or failure.

    for (RpcListener listener : listeners) {
    	listener.onBeforeInvoke(rpcInterface, method, args);
    }

	try {
		Object result = handlerDelegate != null ?
		    handlerDelegate.invoke(proxy, method, args) :
		    method.invoke(delegate, args);

	    for (RpcListener listener : listeners) {
	    	listener.onSuccessInvoke(rpcInterface, method, args);
	    }

	    return result;
	} catch (Throwable e) {
		// Method.invoke wraps the target's exception in InvocationTargetException, and unwrapping
		// it lets listeners and the proxy caller see the real one; a handler delegate's exceptions
		// pass as thrown.
		if (handlerDelegate == null && e instanceof InvocationTargetException) {
			e = ((InvocationTargetException) e).getTargetException();
		}
	    for (RpcListener listener : listeners) {
	    	listener.onErrorInvoke(rpcInterface, method, args, e);
	    }
		throw e;
	}
  }
}
