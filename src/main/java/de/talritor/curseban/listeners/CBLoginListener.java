/*
 * Gives each player who logs in an entry of 0 in the plugin's curse count map if they have none.
 * This lets chat handling read a count for them while keeping any existing count.
 */
package de.talritor.curseban.listeners;

import de.talritor.curseban.main.CurseBan;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class CBLoginListener implements Listener {
    
    private CurseBan plugin;
    
    public CBLoginListener(CurseBan plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler(priority=EventPriority.MONITOR)
    public void onPlayerLogin(PlayerLoginEvent evt) {
        // Locking on the plugin makes the containsKey check and the put happen together.
        synchronized(plugin) {
            if(!plugin.getPlayerCurseCount().containsKey(evt.getPlayer().getName())) {
                plugin.getPlayerCurseCount().put(evt.getPlayer().getName(), 0);
            }
        }
    }
    
}
