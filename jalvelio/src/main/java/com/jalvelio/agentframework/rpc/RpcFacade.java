/*
 * Static entry point that keeps one RpcFactory per port and hands out server factories, client
 * factories and authenticators. All factory lookups go through a synchronized port map: the first
 * call for a port creates an XmlRpcFactory with the bind address, root and secure flag given at
 * that moment, and later calls for that port reuse it. Ports of zero or less fall back to the
 * local RPC port set by setDefaultLocalAddress, or 9091 before it is set. It also parses
 * "host:port" strings and probes for free ports.
 */
package com.jalvelio.agentframework.rpc;

import com.jalvelio.agentframework.rpc.apache.xmlrpc3.XmlRpcFactory;
import com.jalvelio.util.net.SocketAddress;
import com.jalvelio.util.type.Cast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RpcFacade {

  private final static Logger log = Logger.getLogger(RpcFacade.class);

  /**
   * Core services port used while setDefaultCoreServicesAddress has not been called.
   */
  private static final int BACKUP_CORE_SERVICES_PORT = 9092;
  private static final boolean DEFAULT_SECURE = false;
  private static final String DEFAULT_ROOT = "xmlrpc";

  private static final RpcAuthenticator STORAGE_PLATFORM_AUTHENTICATOR = new NameServerAuthenticator();
  /**
   * Built with null name, password and rights, so it accepts only a blank or null username and
   * password, and returns null rights.
   */
  private static final RpcAuthenticator LOCAL_AUTHENTICATOR = RpcFacade.getBasicAuthenticator(null, null, null);

  /**
   * Factories keyed by port, read and written only inside the synchronized methods.
   */
  private static final Map<Integer, RpcFactory> factories = new HashMap<Integer, RpcFactory>(5);
  /**
   * While null, the port getters return their fixed fallbacks.
   */
  private static SocketAddress localAddress;
  private static SocketAddress coreServicesAddress;

  private RpcFacade() {
    super();
  }

  public static void setDefaultLocalAddress(SocketAddress address) {
    localAddress = address;
    log.info("Binding to local rpc on: " + address.getHost() + ":" + address.getPort());
  }

  public static void setDefaultCoreServicesAddress(SocketAddress address) {
    coreServicesAddress = address;
  }


  public static int getDefaultLocalRpcPort() {
    return localAddress != null ? localAddress.getPort() : 9091;
  }

  public static int getDefaultCoreServicesRpcPort() {
    return coreServicesAddress != null ? coreServicesAddress.getPort() : BACKUP_CORE_SERVICES_PORT;
  }

  /**
   * Uses a null bind address, unless a factory already exists on the local port.
   */
  public static RpcFactory getInstance() {
    return getInstance(getDefaultLocalRpcPort());
  }

  /**
   * Binds to localhost on the local RPC port; a factory already on that port is returned
   * unchanged.
   */
  public static RpcFactory getLocalInstance() throws IOException {
    return getInstance(InetAddress.getByName("localhost"), getDefaultLocalRpcPort(), DEFAULT_ROOT, DEFAULT_SECURE);
  }

  public static RpcFactory getLocalInstance(int port) throws IOException {
    return getInstance(InetAddress.getByName("localhost"), port, DEFAULT_ROOT, DEFAULT_SECURE);
  }

  /**
   * Factory on localhost for the core services port, 9092 unless set.
   */
  public static RpcFactory getBackupCoreInstance() throws IOException {
    return getInstance(InetAddress.getByName("localhost"), getDefaultCoreServicesRpcPort(), DEFAULT_ROOT, DEFAULT_SECURE);
  }
  
  /**
   * Tries to open (and immediately close) a server socket on each port, starting with
   * the preferred port and going up through the specified range.
   * @param preferredPort
   * @param portRange How many tries <=> Size of range of ports to test (20 if less than 1)
   * @return the first available service port
   * @throws IOException if no port found in range
   */
  public static int getFirstAvailableServicePort(int preferredPort, int portRange) throws IOException {
  	// Example: preferred 8000 with range 0 becomes range 20, so ports 8000 to 8019 are tried in
  	// order.
  	if (portRange < 1) portRange = 20; // 20 tries/20 step size
  	int p = preferredPort;  
	while (p <  preferredPort + portRange) {
  		try {
			// A bind failure is taken to mean the port is busy, and the next port is tried.
			ServerSocket s = new ServerSocket(p);
  			s.close();
  			return p;
  		} catch (IOException e) {
  			p++;
  		}
  	}
  	throw new IOException("Could not find an available service port number in range (" + preferredPort + ".." + ( preferredPort + portRange) + ")" ); 
  }
  
  public static RpcFactory getInstance(int port) {
    return getInstance(null, port, DEFAULT_ROOT, DEFAULT_SECURE);
  }

  public static RpcFactory getInstance(InetAddress bindAddress, int port) {
    return getInstance(bindAddress, port, DEFAULT_ROOT, DEFAULT_SECURE);
  }

  public static RpcFactory getInstance(InetAddress bindAddress, int port, boolean secure) {
    return getInstance(bindAddress, port, DEFAULT_ROOT, secure);
  }

  /**
   * Unlike getInstance, this always builds a new factory with the default root and replaces any
   * entry for the port in the map.
   */
  public static synchronized RpcFactory createNewInstance(InetAddress bindAddress, int port, boolean secure) {
    port = port > 0 ? port : getDefaultLocalRpcPort();

    RpcFactory result = new XmlRpcFactory(port, bindAddress, DEFAULT_ROOT, secure);
    factories.put(port, result);
    return result;
  }

  /**
   * Lookup is by port alone: if a factory already holds port 9091, a call for 9091 with another
   * bind address, root or secure flag returns that factory unchanged.
   */
  public static synchronized RpcFactory getInstance(InetAddress bindAddress, int port, String root, boolean secure) {
    root = root != null ? root : DEFAULT_ROOT;
    port = port > 0 ? port : getDefaultLocalRpcPort();


    RpcFactory result = factories.get(port);
    if (result == null) {
      result = new XmlRpcFactory(port, bindAddress, root, secure);
      factories.put(port, result);
    }
    return result;
  }

  /**
   * Accepts "host", "host:port", or null or blank, which leaves the address null.
   */
  public static synchronized RpcClientFactory getClientInstance(String ipAndPort, String username, String password, boolean secure) throws RpcException, IOException {
    InetAddress address;

    int port;
    
    if ( ipAndPort == null || ipAndPort.trim().length() == 0) {
      address = null;
      port = 0;
    } else {
      String[] parts = ipAndPort.split(":");
      // Splits on colons: "server:9095" gives port 9095, "server" gives the default port, and
      // three or more parts, as in an IPv6 literal, fail with UnknownHostException.
      switch (parts.length) {
      case 1:
        port = 0;
        address = InetAddress.getByName(parts[0]);
        break;
      case 2:
        port = Cast.toInt(parts[1]);
        address = InetAddress.getByName(parts[0]);
        break;
      default:
        throw new UnknownHostException("Illegal host service address (" + ipAndPort + ")");
      }
    }
        
    port = port > 0 ? port : getDefaultLocalRpcPort();
    
    RpcFactory result = factories.get(port);

    if (result == null) {
      // A factory created here has no bind address and is registered under the port, so a later
      // getInstance for that port returns it.
      result = new XmlRpcFactory(port, null, DEFAULT_ROOT, secure);
      factories.put(port, result);
    }

    return result.getClientFactory(address, username, password);
  }

  /**
   * Targets the address from InetAddress.getLocalHost rather than the name localhost.
   */
  public static synchronized RpcClientFactory getLocalClientInstance(int port, String username, String password, boolean secure) throws RpcException, IOException {
    port = port > 0 ? port : getDefaultLocalRpcPort();

    RpcFactory result = factories.get(port);

    if (result == null) {
      result = new XmlRpcFactory(port, null, DEFAULT_ROOT, secure);
      factories.put(port, result);
    }

    return result.getClientFactory(InetAddress.getLocalHost(), username, password);
  }

  public static RpcClientFactory getLocalClientInstance(String username, String password, boolean secure) throws RpcException, IOException {
    return getLocalClientInstance(getDefaultLocalRpcPort(), username, password, secure);
  }

public static RpcClientFactory getLocalClientInstance() throws RpcException, IOException {
    // No credentials, not secure.
    return getLocalClientInstance(getDefaultLocalRpcPort(), null, null, false);
  }



  /**
   * Fails if the port is taken, so register never displaces a factory; createNewInstance can still
   * replace the one registered here.
   */
  public static synchronized void register(RpcFactory factory) {
    if (factory == null) {
      throw new IllegalArgumentException("No factory specified");
    }

    RpcFactory existing = factories.get(factory.getPort());
    if (existing != null) {
      throw new IllegalStateException(RpcFacade.class.getName() + " is already initialized on port " + factory.getPort());
    }
    factories.put(factory.getPort(), factory);
  }

  /**
   * Unlike getClientInstance, parts are trimmed, and a blank host means the local host.
   */
  public static InetSocketAddress getSocketAddress(String ipAndPort) throws IOException {
    if (ipAndPort == null || ipAndPort.trim().length() == 0) {
      return new InetSocketAddress(InetAddress.getLocalHost(), getDefaultLocalRpcPort());
    }

     // Expected: ip:rpcPort
    String[] parts = ipAndPort.split(":");
    for (int i = 0; i < parts.length;i++) {
      parts[i] = parts[i].trim();
    }
      
    switch (parts.length) {
    // Reached for input such as ":", since split drops trailing empty strings.
    case 0:
      return new InetSocketAddress(InetAddress.getLocalHost(), getDefaultLocalRpcPort());
    case 1:
      if (parts[0].length() == 0) {
        return new InetSocketAddress(InetAddress.getLocalHost(), getDefaultLocalRpcPort());
      } else {
        return new InetSocketAddress(InetAddress.getByName(parts[0]), getDefaultLocalRpcPort());
      }
    case 2:
      // A NumberFormatException from the port conversion is rethrown as IOException, with it as
      // cause.
      try {
        return new InetSocketAddress(InetAddress.getByName(parts[0]), Cast.toInt(parts[1]));
      }
      catch (NumberFormatException e) {
        IOException exception = new IOException("Expected ipaddress:port (" + e.getMessage() + ")");
        exception.initCause(e);
        throw exception;
      }
    default:
      throw new IOException("Expected ipaddress:port");
    }
  }

  public static RpcAuthenticator getNameServerAuthenticator() {
    return STORAGE_PLATFORM_AUTHENTICATOR;
  }

  public static RpcAuthenticator getLocalAuthenticator() {
    return LOCAL_AUTHENTICATOR;
  }

  /**
   * Values are trimmed, and null is treated as empty, before comparing, so an expected null
   * matches a null, empty or blank value. Every caller that passes gets the same rights array.
   */
  public static RpcAuthenticator getBasicAuthenticator(final String expectedUsername, final String expectedPassword, final String[] rights) {
    return new RpcAuthenticator() {
      private String normalize(String value) {
        if (value == null) {
          return "";
        }
        return value.trim();
      }
      private void compare(String expected, String actual) {
        if (!normalize(expected).equals(normalize(actual))) {
          throw new SecurityException("Access denied");
        }
      }
      public String[] getUserRights(String username, String password) throws SecurityException {
        compare(expectedUsername, username);
        compare(expectedPassword, password);
        return rights;
      }
    };
  }

  /**
   * Gets a client proxy for intf from the localhost factory on the local RPC port, through its
   * local client factory.
   */
  public static <T> T client(Class<T> intf) throws IOException, RpcException {
    return getLocalInstance().getLocalClientFactory().getInstance(intf);
  }
  
}
