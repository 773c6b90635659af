// Stand-in for the Bukkit API and server: calls the @EventHandler methods of registered listeners, and
// disables a plug-in.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method) {}
    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(listener, method));
        }
    }

    /** Calls onDisable and drops the listeners; a disabled plug-in's commands are no longer run. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        handlers.clear();
    }

    /** Hands the event to every handler that takes its type. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                throw new IllegalStateException(ex.getCause() != null ? ex.getCause() : ex);
            }
        }
    }
}
