/*
 * Tests the RPC layer end to end. A Counter handler is served over HTTP with basic or name-server
 * authentication and over HTTPS, and clients call it by interface. RpcListeners on the Manager see
 * the before, success and error steps of each call. The shared static total lets each test count
 * by difference the calls that reached the server. Other tests cover exceptions passing through
 * RpcInvocationSniffer, rights granted by name-server groups and then cached, and RpcQueue holding
 * a command that fails until the server is up.
 */
package com.jalvelio.agentframework.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvelio.agentframework.core.CoreFactory;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.rpc.apache.xmlrpc3.XmlRpcFactory;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.spcomms.Group;
import com.jalvelio.util.gui.StatusEvent;
import com.jalvelio.util.gui.StatusListenerI;
import com.jalvelio.util.invoke.constructs.Command;
import com.jalvelio.util.setting.Settings;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class RpcTest {
	public interface Counter {
		int add(int amount);

		String[] rights();
	}

	/**
	 * Static, so it keeps growing across tests; each test reads it first and asserts on the
	 * difference.
	 */
	private static final AtomicInteger total = new AtomicInteger();

	private static final Counter COUNTER = new Counter() {
		public int add(int amount) {
			return total.addAndGet(amount);
		}

		/** The rights the caller holds of those a group can get. */
		public String[] rights() {
			// Each authenticate call throws SecurityException when the caller lacks the right. A
			// missing Login propagates and fails the call, while Backup and Restore are only
			// collected.
			NameServerAuthenticator.authenticate("Login");
			List<String> held = new ArrayList<>();
			for (String right : new String[] {"Backup", "Restore"}) {
				try {
					NameServerAuthenticator.authenticate(right);
					held.add(right);
				} catch (SecurityException e) {
					// not held
				}
			}
			return held.toArray(new String[0]);
		}
	};

	@BeforeClass
	public static void trustTheTestKeystore() {
		// One keystore serves as both key store and trust store, so the HTTPS server and client in
		// this JVM accept each other.
		String keystore = RpcTest.class.getResource("/localhost.p12").getPath();
		for (String store : new String[] {"keyStore", "trustStore"}) {
			System.setProperty("javax.net.ssl." + store, keystore);
			System.setProperty("javax.net.ssl." + store + "Password", "changeit");
		}
	}

	/**
	 * Registers COUNTER for the Counter interface, sets the authenticator (null for none) and
	 * starts the server; callers stop it in finally.
	 */
	private static RpcServer serve(RpcFactory factory, RpcAuthenticator authenticator) throws Exception {
		RpcServer server = factory.getServerInstance();
		server.addHandler(Counter.class, COUNTER);
		server.setAuthenticator(authenticator);
		server.start();
		return server;
	}

	@Test
	public void clientCallsReachTheServerThroughTheListenersOverHttpAndHttps() throws Exception {
		final List<String> heard = new ArrayList<>();
		RpcListener listener = new RpcListenerAdapter() {
			public void onBeforeInvoke(Class<?> rpcInterface, Method method, Object[] args) {
				heard.add("before " + method.getName());
			}

			public void onSuccessInvoke(Class<?> rpcInterface, Method method, Object[] args) {
				heard.add("success");
			}

			public void onErrorInvoke(Class<?> rpcInterface, Method method, Object[] args, Throwable e) {
				heard.add("error");
			}
		};
		Manager.getInstance().addRpcListener(listener);
		// Finds a free port starting at 19100; the secure server then searches from the next port
		// so the two servers do not collide.
		int port = RpcFacade.getFirstAvailableServicePort(19100, 100);
		RpcServer server = serve(RpcFacade.getInstance(port), RpcFacade.getBasicAuthenticator("u", "p", null));
		int securePort = RpcFacade.getFirstAvailableServicePort(port + 1, 100);
		RpcServer secure = serve(new XmlRpcFactory(securePort, null, "xmlrpc", true), null);
		try {
			int before = total.get();
			assertEquals(before + 2, RpcFacade.getClientInstance("localhost:" + port, "u", "p", false).getInstance(Counter.class).add(2));
			// The local client needs only the port, and a user name with surrounding spaces is
			// still accepted: 2+3 brings total to before+5.
			assertEquals(before + 5, RpcFacade.getLocalClientInstance(port, " u ", "p", false).getInstance(Counter.class).add(3));
			try {
				// A wrong password is refused before the handler runs, as total stays at before+5,
				// and the listeners record an error step.
				RpcFacade.getLocalClientInstance(port, "u", "wrong", false).getInstance(Counter.class).add(1);
				fail();
			} catch (RuntimeException refused) {
				assertEquals(before + 5, total.get());
			}
			assertEquals(Arrays.asList("before add", "success", "before add", "success", "before add", "error"), heard);
			// The HTTPS server has no authenticator, so a client without credentials succeeds and
			// adds 4, giving before+9.
			assertEquals(before + 9, new XmlRpcFactory(securePort, null, "xmlrpc", true).getClientFactory(null, null, null)
					.getInstance(Counter.class).add(4));
		} finally {
			// Listeners live on the Manager singleton, so they are removed in finally to keep
			// later tests from hearing these calls.
			Manager.getInstance().removeRpcListener(listener);
			server.stop();
			secure.stop();
		}
	}

	@Test
	public void aSniffedDelegateThrowsItsOwnExceptionToCallerAndListeners() {
		final IllegalStateException full = new IllegalStateException("full");
		final List<Throwable> heard = new ArrayList<>();
		RpcListener listener = new RpcListenerAdapter() {
			public void onErrorInvoke(Class<?> rpcInterface, Method method, Object[] args, Throwable e) {
				heard.add(e);
			}
		};
		// The proxy over RpcInvocationSniffer must rethrow the delegate's own exception object
		// unwrapped and pass that same object to onErrorInvoke.
		Counter counter = (Counter) Proxy.newProxyInstance(Counter.class.getClassLoader(), new Class<?>[] {Counter.class},
				new RpcInvocationSniffer<Counter>(new Counter() {
					public int add(int amount) {
						throw full;
					}

					public String[] rights() {
						return new String[0];
					}
				}, Counter.class));
		Manager.getInstance().addRpcListener(listener);
		try {
			counter.add(1);
			fail();
		} catch (IllegalStateException e) {
			assertSame(full, e);
			assertEquals(Arrays.<Throwable>asList(full), heard);
		} finally {
			Manager.getInstance().removeRpcListener(listener);
		}
	}

	@Test
	public void nameServerGroupsGrantTheirRightsAndCachedRightsSpareTheNameServer() throws Exception {
		final AtomicInteger asked = new AtomicInteger();
		final Map<String, Map<String, Object>> groups = new HashMap<>();
		// Each entry is the reply GetRights returns for that group: its password, an allowedall
		// flag and the granted rights.
		groups.put("sales", group("s3cret", false, "group.SE_Login", "group.SE_Backup"));
		groups.put("all", group("pw", true));
		groups.put("none", group("pw", false));
		int nameServerPort = RpcFacade.getFirstAvailableServicePort(19300, 100);
		RpcServer nameServer = new XmlRpcFactory(nameServerPort, null, "xmlrpc", true).getServerInstance();
		nameServer.addHandler(Group.class, new Group() {
			public Map<String, Object> GetRights(String group, String password) {
				asked.incrementAndGet();
				if (!groups.containsKey(group) || !password.equals(groups.get(group).get("password"))) {
					throw new SecurityException("wrong group");
				}
				return groups.get(group);
			}
		});
		// The name server lets in only callers whose password is their name's first letter.
		nameServer.setAuthenticator((user, password) -> {
			if (!user.startsWith(password)) {
				throw new SecurityException("unknown user");
			}
			return new String[0];
		});
		nameServer.start();
		int port = RpcFacade.getFirstAvailableServicePort(nameServerPort + 1, 100);
		RpcServer server = serve(RpcFacade.getInstance(port), RpcFacade.getNameServerAuthenticator());
		// Sets the admin user with a hashed password and the account user and password, which log
		// in below as master/m and owner/o.
		Settings.USER.setString(UserSetting.SERVICE_RPC_SERVER_ADMIN_USER.getKey(), "master");
		Settings.USER.setString(UserSetting.SERVICE_RPC_SERVER_ADMIN_PASSWORDHASH.getKey(), XmlRpcUtils.getPasswordHash("m"));
		Manager.getInstance().getCoreFactory().getAccountSettings().setProperty("suser", "owner");
		Manager.getInstance().getCoreFactory().getAccountSettings().setProperty("spassword", "o");
		try {
			// With name-server access allowed, the sales group grants only Backup. After two
			// identical calls the name server was asked once, so the rights were cached.
			Settings.USER.setBoolean(UserSetting.SERVICE_RPC_SERVER_ALLOWSPACCESS.getKey(), true);
			useGroup(nameServerPort, "sales", "s3cret");
			assertArrayEquals(new String[] {"Backup"}, rights(port, "ann", "a"));
			assertArrayEquals(new String[] {"Backup"}, rights(port, "ann", "a"));
			assertEquals(1, asked.get());
			// The name server rejects "x" for ann, so the call is refused.
			assertRefused(port, "ann", "x");
			useGroup(nameServerPort, "all", "pw");
			assertArrayEquals(new String[] {"Backup", "Restore"}, rights(port, "bob", "b"));
			assertArrayEquals(new String[] {"Backup", "Restore"}, rights(port, "master", "m"));
			assertArrayEquals(new String[] {"Backup", "Restore"}, rights(port, "owner", "o"));
			// A group with neither allowedall nor rights, and a wrong group password, both lead to
			// refusal; the users carlnone and carlsales pass the name server's first-letter check.
			for (String[] refused : new String[][] {{"none", "pw"}, {"sales", "wrong"}}) {
				useGroup(nameServerPort, refused[0], refused[1]);
				assertRefused(port, "carl" + refused[0], "c");
			}
			useGroup(nameServerPort, "all", "pw");
			// Once access is turned off, ann is refused even though her rights were fetched
			// earlier.
			Settings.USER.setBoolean(UserSetting.SERVICE_RPC_SERVER_ALLOWSPACCESS.getKey(), false);
			assertRefused(port, "ann", "a");
		} finally {
			server.stop();
			nameServer.stop();
		}
	}

	private static Map<String, Object> group(String password, boolean all, String... rights) {
		Map<String, Object> group = new HashMap<>();
		group.put("password", password);
		group.put("allowedall", all);
		group.put("rights", rights);
		return group;
	}

	private static void useGroup(int port, String name, String password) throws Exception {
		// Rewrites the defaults file to point at the name server and to name the group and
		// password used for the next logins.
		Files.write(new File(CoreFactory.DEFAULTS_FILE).toPath(),
				("SSL_SERVER=localhost:" + port + "\nGROUP_NAME=" + name + "\nCREATE_KEY=" + password + "\n").getBytes());
	}

	private static String[] rights(int port, String user, String password) throws Exception {
		return RpcFacade.getClientInstance("localhost:" + port, user, password, false).getInstance(Counter.class).rights();
	}

	private static void assertRefused(int port, String user, String password) throws Exception {
		try {
			rights(port, user, password);
			fail(user);
		} catch (RuntimeException expected) {
			// A refusal arrives as a RuntimeException whose cause text contains Unauthorized.
			assertTrue(String.valueOf(expected.getCause()).contains("Unauthorized"));
		}
	}

	/**
	 * Nothing listens on the port at first, so the command fails, waits in the queue and sends one
	 * ERROR status. Once the server starts, a retry succeeds, empties the queue, adds 10 and sends
	 * INFORMATION.
	 */
	@Test(timeout = 60000)
	public void queuedCommandRunsOnceTheServerIsUp() throws Exception {
		final int port = RpcFacade.getFirstAvailableServicePort(19500, 100);
		final List<StatusEvent.Type> statuses = new ArrayList<>();
		RpcQueue queue = new RpcQueue();
		queue.addStatusListener(new StatusListenerI() {
			public void statusChanged(StatusEvent event) {
				statuses.add(event.getType());
			}
		});
		Manager.getInstance().addRpcListener(queue);
		final int before = total.get();
		queue.execute(new Command() {
			public void execute() {
				try {
					RpcFacade.getLocalClientInstance(port, null, null, false).getInstance(Counter.class).add(10);
				} catch (java.io.IOException | RpcException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		assertEquals(1, queue.waitingCount());
		assertEquals(Arrays.asList(StatusEvent.Type.ERROR), statuses);
		RpcServer server = serve(RpcFacade.getInstance(port), null);
		try {
			// Polls until a retry succeeds; the 60-second test timeout bounds this loop.
			while (queue.waitingCount() > 0) {
				Thread.sleep(200);
			}
			assertEquals(before + 10, total.get());
			assertEquals(Arrays.asList(StatusEvent.Type.ERROR, StatusEvent.Type.INFORMATION), statuses);
		} finally {
			// The queue is terminated and unregistered in finally, whether or not the retry ran.
			queue.terminate();
			Manager.getInstance().removeRpcListener(queue);
			server.stop();
		}
	}

	@Test
	public void anRpcFaultWrappedInAnInvocationTargetIsQueued() {
		RpcQueue queue = new RpcQueue();
		try {
			queue.execute(new Command() {
				public void execute() {
					// An RpcException inside an InvocationTargetException inside an
					// UndeclaredThrowableException must still be recognized, so the command is
					// queued instead of the exception escaping.
					throw new UndeclaredThrowableException(new InvocationTargetException(new RpcException(new IllegalStateException("down"))));
				}
			});
			assertEquals(1, queue.waitingCount());
		} finally {
			queue.terminate();
		}
	}
}
