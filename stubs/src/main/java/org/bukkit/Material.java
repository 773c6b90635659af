// Stand-in for the Bukkit API: the item types PrideTra uses.
package org.bukkit;

public enum Material { GOLDEN_HOE }
