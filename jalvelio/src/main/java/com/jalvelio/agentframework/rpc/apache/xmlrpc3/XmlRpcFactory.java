/*
 * Builds one lazily created XML-RPC server and client proxies that share a port, a root path and a
 * TLS choice. The server maps each added interface by its class name and hands every request to
 * the handler object stored for it, after an optional authenticator checks the HTTP basic
 * credentials. Client proxies turn each interface call into a request named "<interface>.<method>"
 * to the same URL and convert the answer back to the method's return type. Interfaces must
 * therefore be added on the server under the same class the client uses.
 */
package com.jalvelio.agentframework.rpc.apache.xmlrpc3;

import com.jalvelio.agentframework.rpc.RpcAuthenticator;
import com.jalvelio.agentframework.rpc.RpcClientFactory;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcFactory;
import com.jalvelio.agentframework.rpc.RpcInvocationSniffer;
import com.jalvelio.agentframework.rpc.RpcServer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * RPC over Apache XML-RPC 3 at http(s)://host:port/root. A handler is reached under its
 * interface's name; TLS, when secure, takes its keys and trust from the standard javax.net.ssl
 * system properties. Client calls that don't reach the server fail with RpcException.
 */
public class XmlRpcFactory implements RpcFactory {
	private static final Logger log = Logger.getLogger(XmlRpcFactory.class);

	private final int port;
	private final InetAddress bindAddress;
	private final String root;
	private final boolean secure;
	/**
	 * Made on the first getServerInstance call and then reused, so every caller configures the
	 * same server.
	 */
	private Server server;

	public XmlRpcFactory(int port, InetAddress bindAddress, String root, boolean secure) {
		this.port = port;
		this.bindAddress = bindAddress;
		this.root = root;
		this.secure = secure;
	}

	public int getPort() {
		return port;
	}

	public synchronized RpcServer getServerInstance() throws RpcException {
		if (server == null) {
			server = new Server();
		}
		return server;
	}

	public RpcClientFactory getClientFactory(InetAddress address, String username, String password) throws RpcException, IOException {
		String host = address != null ? address.getHostName() : "localhost";
		return new ClientFactory(new URL((secure ? "https" : "http") + "://" + host + ":" + port + "/" + root), username, password);
	}

	public RpcClientFactory getLocalClientFactory(String username, String password) throws RpcException, IOException {
		return getClientFactory(null, username, password);
	}

	public RpcClientFactory getLocalClientFactory() throws RpcException, IOException {
		return getClientFactory(null, null, null);
	}

	private final class Server implements RpcServer {
		private final Map<Class<?>, Object> handlers = new ConcurrentHashMap<>();
		private final PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		private volatile RpcAuthenticator authenticator;
		private WebServer webServer;

		private Server() {
			// Lets methods that return void be served, answered through the XML-RPC extensions
			// that both ends enable.
			mapping.setVoidMethodEnabled(true);
			mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
				public RequestProcessorFactory getRequestProcessorFactory(final Class rpcInterface) {
					return new RequestProcessorFactory() {
						public Object getRequestProcessor(XmlRpcRequest request) {
							// Every request for an interface is served by the one handler object
							// added for it, not by a new instance per request.
							return handlers.get(rpcInterface);
						}
					};
				}
			});
			mapping.setAuthenticationHandler(new AbstractReflectiveHandlerMapping.AuthenticationHandler() {
				public boolean isAuthorized(XmlRpcRequest request) {
					// Read once, so a setAuthenticator call made meanwhile can't change the
					// authenticator between the null check and its use.
					RpcAuthenticator current = authenticator;
					if (current == null) {
						return true;
					}
					XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
					try {
						// Only whether getUserRights throws SecurityException matters here; the
						// rights it returns are not used.
						current.getUserRights(config.getBasicUserName(), config.getBasicPassword());
						return true;
					} catch (SecurityException e) {
						log.info("RPC call refused for user " + config.getBasicUserName() + ": " + e.getMessage());
						return false;
					}
				}
			});
		}

		public <T> void addHandler(Class<T> rpcInterface, T handler) throws RpcException {
			// Stored first, so by the time the mapping can route calls for the interface, its
			// handler is already there.
			handlers.put(rpcInterface, handler);
			try {
				// Registers the interface's methods under its full class name, so com.x.Foo's bar
				// becomes "com.x.Foo.bar", the name the client proxy sends.
				mapping.addHandler(rpcInterface.getName(), rpcInterface);
			} catch (XmlRpcException e) {
				throw new RpcException(e, "Cannot serve " + rpcInterface.getName());
			}
		}

		public void setAuthenticator(RpcAuthenticator authenticator) {
			this.authenticator = authenticator;
		}

		public synchronized void start() throws IOException {
			// A new web server is made for each start; stop shuts it down and clears it, so a
			// start after stop builds a fresh one.
			webServer = new WebServer(port, bindAddress) {
				@Override
				protected ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
					if (!secure) {
						return super.createServerSocket(port, backlog, address);
					}
					// Takes TLS sockets from the JVM's default SSL factory in place of plain ones.
					return SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, address);
				}
			};
			XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
			// Extensions must be on at both ends; the client proxy enables them too.
			config.setEnabledForExtensions(true);
			webServer.getXmlRpcServer().setConfig(config);
			webServer.getXmlRpcServer().setHandlerMapping(mapping);
			webServer.start();
		}

		public synchronized void stop() {
			if (webServer != null) {
				webServer.shutdown();
				webServer = null;
			}
		}
	}

	private static final class ClientFactory implements RpcClientFactory {
		private final URL url;
		private final String username;
		private final String password;

		private ClientFactory(URL url, String username, String password) {
			this.url = url;
			this.username = username;
			this.password = password;
		}

		public <T> T getInstance(Class<T> rpcInterface, String url) {
			try {
				return proxy(rpcInterface, new URL(url));
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

		public <T> T getInstance(Class<T> rpcInterface) {
			return proxy(rpcInterface, url);
		}

		private <T> T proxy(final Class<T> rpcInterface, URL target) {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(target);
			config.setBasicUserName(username);
			config.setBasicPassword(password);
			config.setEnabledForExtensions(true);
			final XmlRpcClient client = new XmlRpcClient();
			client.setConfig(config);
			final TypeConverterFactoryImpl converters = new TypeConverterFactoryImpl();
			InvocationHandler call = new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.getDeclaringClass() == Object.class) {
						// Object methods such as toString and hashCode run locally on this handler
						// object and are never sent to the server.
						return method.invoke(this, args);
					}
					try {
						// A call with no arguments passes an empty array in place of null.
						Object result = client.execute(rpcInterface.getName() + "." + method.getName(), args == null ? new Object[0] : args);
						Class<?> type = method.getReturnType();
						// Taken only when the method returns an array and the answer is an
						// Object[]; every other result goes to the type converter.
						if (type.isArray() && result instanceof Object[]) {
							// XML-RPC arrays arrive as Object[]; typed arrays are filled element by element.
							Object array = Array.newInstance(type.getComponentType(), ((Object[]) result).length);
							System.arraycopy(result, 0, array, 0, ((Object[]) result).length);
							return array;
						}
						// Void methods give null; other answers go through the library's converter
						// for the declared return type.
						return type == void.class ? null : converters.getTypeConverter(type).convert(result);
					} catch (XmlRpcException e) {
						if (e instanceof XmlRpcClientException || e.getCause() instanceof IOException) {
							// The call did not reach the server, or no answer came back.
							throw new RpcException(e, e.getMessage());
						}
						// Other XML-RPC errors, such as a fault the server returned, are wrapped
						// as unchecked, since interface methods need not declare them.
						throw new UndeclaredThrowableException(e, e.getMessage());
					}
				}
			};
			Object sniffed = Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[] {rpcInterface},
					new RpcInvocationSniffer<T>(call, rpcInterface));
			// The proxy's calls pass through an RpcInvocationSniffer built around this handler.
			return rpcInterface.cast(sniffed);
		}
	}
}
