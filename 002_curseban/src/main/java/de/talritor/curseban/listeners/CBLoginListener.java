package de.talritor.curseban.listeners;

import de.talritor.curseban.main.CurseBan;

import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * Sets a player's curse counter to 0 on login if the player has none yet
 */
public class CBLoginListener extends PlayerListener {

    private CurseBan plugin;

    public CBLoginListener(CurseBan plugin) {
        this.plugin = plugin;
    }

    public void onPlayerLogin(PlayerLoginEvent evt) {
        // Only players not yet in the map start at 0, so counts survive a relog. addCurseCount
        // unboxes the stored count, so it needs this entry.
        synchronized (plugin) {
            if (!plugin.getPlayerCurseCount().containsKey(evt.getPlayer().getName()))
                plugin.getPlayerCurseCount().put(evt.getPlayer().getName(), 0);
        }
    }
}
