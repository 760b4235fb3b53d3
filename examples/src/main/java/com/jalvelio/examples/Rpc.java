/*
 * Starts an RPC server on a port chosen by RpcFacade, registers a Greeter implementation under the
 * Greeter interface and guards it with basic authentication. It then opens two local clients on
 * that same port. One uses the configured credentials and prints the greeting; the other uses a
 * wrong password, and its call is expected to fail with a RuntimeException, which is printed
 * instead. The finally block stops the server whether or not either call throws.
 */
package com.jalvelio.examples;

import com.jalvelio.agentframework.rpc.RpcFacade;
import com.jalvelio.agentframework.rpc.RpcFactory;
import com.jalvelio.agentframework.rpc.RpcServer;

/**
 * Serves a small handler on a free port, then calls it with good and with bad credentials.
 */
public class Rpc {
    public interface Greeter {
        String greet(String name);
    }

    public static void main(String[] args) throws Exception {
        // The server and both clients all use this one port value, so the clients reach the server
        // started here.
        int port = RpcFacade.getFirstAvailableServicePort(9091, 100);
        RpcFactory factory = RpcFacade.getInstance(port);
        RpcServer server = factory.getServerInstance();
        server.addHandler(Greeter.class, new Greeter() {
            public String greet(String name) {
                return "Hello, " + name + "!";
            }
        });
        server.setAuthenticator(RpcFacade.getBasicAuthenticator("admin", "secret", null));
        server.start();
        try {
            Greeter good = RpcFacade.getLocalClientInstance(port, "admin", "secret", false).getInstance(Greeter.class);
            System.out.println("admin/secret: " + good.greet("world"));
            Greeter bad = RpcFacade.getLocalClientInstance(port, "admin", "wrong", false).getInstance(Greeter.class);
            try {
                System.out.println("admin/wrong: " + bad.greet("world"));
            } catch (RuntimeException e) {
                System.out.println("admin/wrong: refused (" + (e.getCause() != null ? e.getCause().getMessage() : e) + ")");
            }
        } finally {
            server.stop();
        }
    }
}
