// Stand-in for Bukkit's Player: a name, a set of permission nodes, an op flag (op holds every node)
// and whether he is online. What he is told and his kick are printed by the stand-in server.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final Set<String> permissions = new HashSet<String>();
    private boolean op;
    private boolean online;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void kickPlayer(String message) {
        server.checkMainThread("player kick");
        if (online) {
            online = false;
            server.print(name + " was kicked: " + message);
        }
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }
}
