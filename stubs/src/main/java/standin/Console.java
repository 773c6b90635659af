// Stand-in for the game server's console: starts the stand-in Server in the working directory with the
// plug-in on the classpath, then reads one step a line from standard input (see USAGE).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private static final String USAGE = """
            join <player>                      | <player> /<command> ...   | /<command> ...  (run by the console)
            move <player> <x> <y> <z> [world]  | left|right <player> <x> <y> <z>  (click with the item in hand)
            break|place <player> <x> <y> <z>   | perm <player> <permission>  | give <player> <material> [count]
            tab <player|console> /<command> ...| quit <player>  | stop""";

    private Console() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of(""));
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                step(server, line.stripLeading());
            } catch (RuntimeException ex) {
                System.out.println("Could not run \"" + line + "\": " + ex);
            }
        }
        server.stop();
    }

    private static void step(Server server, String line) {
        if (line.isEmpty()) return;
        // Only lines starting with a slash reach the console sender, while a real server console
        // also runs commands typed without one.
        if (line.startsWith("/")) { server.dispatch(server.getConsoleSender(), line); return; }
        String[] w = line.split("\\s+");
        if (w[0].equals("join")) { server.join(w[1]); return; }
        if (w[0].equals("tab")) {
            CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : server.getPlayerExact(w[1]);
            System.out.println(server.tabComplete(sender, line.split(" ", 3)[2]));
            return;
        }
        boolean command = w.length > 1 && w[1].startsWith("/");
        Player player = server.getPlayerExact(command ? w[0] : w.length > 1 ? w[1] : "");
        if (player == null) { System.out.println("No such line or online player. Lines:\n" + USAGE); return; }
        switch (command ? "command" : w[0]) {
            case "command" -> server.dispatch(player, line.substring(line.indexOf('/')));
            case "move" -> player.teleport(new Location(w.length > 5 ? server.getWorld(w[5]) : player.getWorld(), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
            case "left", "right" -> print(w[0], server.call(new PlayerInteractEvent(player, w[0].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand(), block(player, w))));
            case "break" -> print(w[0], server.call(new BlockBreakEvent(block(player, w), player)));
            case "place" -> print(w[0], server.call(new BlockPlaceEvent(block(player, w), player)));
            case "perm" -> player.permissions.add(w[2]);
            // Each item takes a slot of its own, unlike the game, where up to 64 of one material
            // share a slot.
            case "give" -> {
                for (int i = 0; i < (w.length > 3 ? Integer.parseInt(w[3]) : 1); i++) player.getInventory().addItem(new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT))));
            }
            case "quit" -> server.quit(player);
            default -> System.out.println(USAGE);
        }
    }

    private static Block block(Player player, String[] w) {
        return new Block(player.getWorld(), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    private static void print(String what, Event event) {
        System.out.println(what + " " + (event.isCancelled() ? "cancelled" : "allowed"));
    }
}
