// Stand-in for the Bukkit API: a command that a sender can run.
package org.bukkit.command;

public abstract class Command {}
