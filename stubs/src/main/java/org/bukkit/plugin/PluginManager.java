// Stand-in for Bukkit's PluginManager: keeps the @EventHandler methods of registered listeners and
// calls those that take an event's type, in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here; Bukkit also registers the listener class's own
        // non-public handlers.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            // A handler without exactly one parameter is skipped silently, where Bukkit logs an
            // invalid signature.
            if (annotation != null && m.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, m, annotation));
            }
        }
    }

    public void unregisterEvents(JavaPlugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void callEvent(Object event) {
        List<Handler> called = new ArrayList<Handler>();
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) {
                called.add(h);
            }
        }
        called.sort(Comparator.comparing(h -> h.annotation().priority()));
        for (Handler h : called) {
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getDescription().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
