/*
 * Runs RPC commands and queues those that fail with an RPC fault, so a background worker thread
 * can retry them. As an RpcListener it tracks whether calls succeed or fail, and notifies status
 * listeners only when that state changes. The worker drains the queue head first and pauses while
 * the state is ERROR, but forces a new try 15 seconds after the last attempt; commands that fail
 * with anything other than an RPC fault are dropped. terminate stops the worker loop and blocks
 * further execute and addStatusListener calls.
 */
package com.jalvelio.agentframework.rpc;

import com.jalvelio.util.gui.StatusEvent;
import com.jalvelio.util.gui.StatusListenerI;
import com.jalvelio.util.invoke.constructs.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ConnectException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

public class RpcQueue implements RpcListener {

	public RpcQueue() {
		// Field initializers run before this body, so worker is already set when the thread
		// starts.
		new Thread(worker, "RpcQueueWorker").start();
	}

	private static Logger log4j = Logger.getLogger(RpcQueue.class);
	private static final long FORCE_RPC_TRY_INTERVAL_MS = 15000;
	private static final byte IDLE   = 0;
	private static final byte ACTIVE = 1;
	private static final byte ERROR  = 2;
	private final Set<StatusListenerI> statusListeners = new CopyOnWriteArraySet<StatusListenerI>();
	/**
	 * Holds at most 20 commands; execute fails when it is full.
	 */
	private final Queue<Command> commandQueue = new ArrayBlockingQueue<Command>(20);
	private volatile boolean terminated = false;
	/**
	 * IDLE until the first call outcome; changed only through setState.
	 */
	private byte state = IDLE; // Init all queues as idle

	/**
	 * Walks up to 5 levels of UndeclaredThrowableException, also looking inside
	 * InvocationTargetException, for RpcException or a network or RMI ConnectException. Example:
	 * an UndeclaredThrowableException holding an InvocationTargetException that holds a
	 * ConnectException yields true, while a plain RuntimeException is logged as a warning and
	 * yields false.
	 */
	private static boolean isRpcFault(Throwable error) {
		if (error instanceof RpcException) {
			return true;
		} else if (error instanceof UndeclaredThrowableException) {
			UndeclaredThrowableException e = (UndeclaredThrowableException)error;
			// Unwrap at most 5 levels of nested undeclared/invocation exceptions
			int n = 0;
			while (n++ < 5 && e != null) {
				Throwable cause = e.getUndeclaredThrowable();
				if (cause instanceof RpcException) {
					return true;
				} else if (cause instanceof ConnectException) {
					return true;
				} else if (cause instanceof java.rmi.ConnectException) {
					return true;
				} else if (cause instanceof UndeclaredThrowableException) {
					e = (UndeclaredThrowableException)cause;
					continue;
				} else if (cause instanceof InvocationTargetException) {
					InvocationTargetException ite = (InvocationTargetException)cause;
					cause = ite.getTargetException();
					if (cause instanceof UndeclaredThrowableException) {
						e = (UndeclaredThrowableException)cause;
						continue;
					} else if (cause instanceof RpcException || cause instanceof ConnectException || cause instanceof java.rmi.ConnectException) {
						return true;
					} else {
						log4j.debug(cause.getClass().getName());
					}
				}
				if (cause instanceof RuntimeException) {
					log4j.warn("Exception", e);
				}
				return false;
			}
		}
		if (error instanceof RuntimeException) {
			log4j.warn("Exception", error);
		}
		return false;
	}

	public void addStatusListener(StatusListenerI listener) {
		if (terminated) {
			throw new IllegalStateException("RPC Queue is terminated");
		}
		statusListeners.add(listener);
	}

	public void removeStatusListener(StatusListenerI listener) {
		statusListeners.remove(listener);
	}

	/**
	 * Returns true only on a real change, so a run of successes or failures fires a single status
	 * event.
	 */
	private boolean setState(byte newState) {
		synchronized (statusListeners) {
			if (state == newState) {
				return false;
			}
			state = newState;
			return true;
		}
	}

	public void onErrorInvoke(Class<?> rpcInterface, Method method, Object[] args, Throwable e) {
		if (setState(ERROR)) {
			StatusEvent event = new StatusEvent(this, StatusEvent.Type.ERROR, "RPC call failed");
			for (StatusListenerI l : statusListeners) {
				l.statusChanged(event);
			}
		}
	}

	public void onSuccessInvoke(Class<?> rpcInterface, Method method, Object[] args) {
		if (setState(ACTIVE)) {
			StatusEvent event = new StatusEvent(this, StatusEvent.Type.INFORMATION, "RPC call succeeded");
			for (StatusListenerI l : statusListeners) {
				l.statusChanged(event);
			}
		}
	}

	public void onBeforeInvoke(Class<?> rpcInterface, Method method, Object[] args) {}


	/**
	 * Attempts to execute the command. If an exception of type RPC fault occures, the command is queued 
	 * @param command Command with RPC actions
	 */
	public void execute(Command command) {
		if (terminated) {
			throw new IllegalStateException("RPC Queue is terminated");
		}
		try {
			command.execute();
		} catch (NullPointerException e) {
			log4j.warn("Exception", e);
			throw e;
		} catch (RuntimeException e) {
			if (isRpcFault(e)) {
				// contains uses equals, so a command equal to one already waiting is dropped
				// silently.
				if (commandQueue.contains(command)) {
					return; // The same command is already queued, discard the new call 
				} else if (!commandQueue.offer(command)) {
					throw new IllegalStateException("RPC Queue is full", e);
				}
			} else {
				throw e;
			}
		}
	}

	private Runnable worker = new Runnable() {
		public void run() {
			// The first forced retry comes 15 seconds after the worker starts.
			long nextForcedTry = System.currentTimeMillis() + FORCE_RPC_TRY_INTERVAL_MS;
			try {
				while (!terminated) {
					// In ERROR the worker sleeps in 2-second steps until 15 seconds have passed
					// since the last attempt, then tries the head command anyway.
					if (state == ERROR && nextForcedTry > System.currentTimeMillis()) {
						// Suspend queue while errors still occur
						Thread.sleep(2000);
						continue;
					}

					Command cmd;
					// peek leaves the command queued until it has run, so an RPC fault keeps it at
					// the head for the next round.
					while ((cmd = commandQueue.peek()) != null) {
						try {
							cmd.execute();
							nextForcedTry = System.currentTimeMillis() + FORCE_RPC_TRY_INTERVAL_MS;

							commandQueue.poll(); // Remove the command
							// Worker state changes do not notify status listeners; only the
							// RpcListener callbacks do.
							setState(ACTIVE);
						} catch (Throwable e) {
							nextForcedTry = System.currentTimeMillis() + FORCE_RPC_TRY_INTERVAL_MS;
							if (isRpcFault(e)) {
								setState(ERROR);
								break; // Keep the command queued for the next try
							} else {
								// Failures other than RPC faults are not retried.
								commandQueue.poll(); // Remove the command
								setState(ACTIVE);
							}
						}
						Thread.sleep(20); // Breath between each command, even if successful
					}
					// Check for queue again after "a while"
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {
				// Must terminate
				terminated = true;
				// Interrupting the worker ends it and marks the queue terminated.
				Logger.getLogger(RpcQueue.class).error("RpcQueue interrupted.", e);
			}
		}
	};

	/**
	 * Stops the worker and rejects further commands and status listeners.
	 */
    public void terminate() {
      // The worker exits at its next outer loop check; the inner drain loop does not check this
      // flag.
      terminated = true;
    }

    public int waitingCount() {
    	return commandQueue.size();
    }

}
