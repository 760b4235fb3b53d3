/*
 * GetRights answers from the groups read at start and throws SecurityException for an unknown
 * group or a wrong password; getUserRights only checks the user's password and grants no rights to
 * any user.
 */
package com.jalvelio.stubs;

import com.jalvelio.agentframework.rpc.RpcAuthenticator;
import com.jalvelio.agentframework.rpc.RpcException;
import com.jalvelio.agentframework.rpc.RpcServer;
import com.jalvelio.agentframework.rpc.apache.xmlrpc3.XmlRpcFactory;
import com.jalvelio.agentframework.spcomms.Group;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the name server: serves Group over XML-RPC with TLS (the javax.net.ssl keystore
 * properties) from a file of groups, one a line: name:password:allowedall(true|false):right,right
 * and of the users that may call it, one a line: user:name:password
 * Usage: NameServer PORT GROUPS_FILE
 */
public class NameServer implements Group, RpcAuthenticator {
    private final Map<String, String[]> groups = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();

    public NameServer(List<String> lines) {
        for (String line : lines) {
            if (line.startsWith("user:")) {
                String[] user = line.split(":", 3);
                users.put(user[1], user[2]);
            } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] entry = line.split(":", 4);
                groups.put(entry[0], entry);
            }
        }
    }

    public Map<String, Object> GetRights(String group, String password) {
        String[] entry = groups.get(group);
        if (entry == null || entry.length < 3 || !entry[1].equals(password)) {
            throw new SecurityException("Unknown group or wrong password");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("allowedall", Boolean.valueOf(entry[2]));
        String rights = entry.length > 3 ? entry[3].trim() : "";
        result.put("rights", rights.isEmpty() ? new Object[0] : Arrays.asList(rights.split(",")).toArray());
        return result;
    }

    public String[] getUserRights(String username, String password) {
        if (password == null || !password.equals(users.get(username))) {
            throw new SecurityException("Unknown user or wrong password");
        }
        return new String[0];
    }

    public static void main(String[] args) throws IOException, RpcException {
        RpcServer server = new XmlRpcFactory(Integer.parseInt(args[0]), null, "xmlrpc", true).getServerInstance();
        NameServer nameServer = new NameServer(Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
        server.addHandler(Group.class, nameServer);
        server.setAuthenticator(nameServer);
        server.start();
        System.out.println("Name server on port " + args[0]);
    }
}
