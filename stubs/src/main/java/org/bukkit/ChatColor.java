// Stand-in for the Bukkit API: the colours PrideTra names, as '§' codes.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), YELLOW('e');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return "§" + code; }

    /** Turns altColorChar followed by a colour or format code into the '§' code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9a-fk-orA-FK-OR])", "§");
    }

    public static String stripColor(String text) { return text.replaceAll("§[0-9a-fk-orA-FK-OR]", ""); }
}
