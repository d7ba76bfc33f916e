// Stand-in for Bukkit's ChatColor: only the colours CurseBan uses, as the text codes a client reads.
package org.bukkit;

public enum ChatColor {
    RED('c'), GOLD('6');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
