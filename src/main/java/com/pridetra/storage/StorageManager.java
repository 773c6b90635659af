/*
 * Holds all claims, trust lists and player settings in memory and saves them to one binary data
 * file, rewriting the whole file on every change. open reads the file, or writes an empty one if
 * absent, and must run before any mutating call because it sets the path flush writes to. Each
 * mutator updates memory, flushes, and reports an IOException as SQLException; insertClaim and
 * savePlayer restore their previous memory state when the save fails. The file holds a magic
 * string and format version, then counted sections of claims, trust lists and players, each count
 * checked against a bound on read.
 */
package com.pridetra.storage;

import com.pridetra.model.Claim;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public final class StorageManager implements AutoCloseable {
    /**
     * Written first so read can reject a file of another kind before parsing any counts.
     */
    private static final String MAGIC = "PRIDETRA-DATA";
    private static final int FORMAT_VERSION = 1;
    private final JavaPlugin plugin;
    private Path file;
    private final List<Claim> claims = new ArrayList<>();
    private final Map<String, Map<UUID, String>> trusted = new HashMap<>();
    private final Map<UUID, PlayerSetting> players = new HashMap<>();

    public StorageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void open() throws IOException {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) throw new IOException("Could not create plugin data folder");
        // The file name is resolved inside the plugin data folder, defaulting to claims.dat.
        file = plugin.getDataFolder().toPath().resolve(plugin.getConfig().getString("storage.data-file", "claims.dat"));
        // A missing file is created at once with zero counts so later runs find a valid file.
        if (Files.exists(file)) read(file); else flush();
    }

    public synchronized List<Claim> loadClaims() {
        // Returns a copy so callers cannot change the stored list.
        return new ArrayList<>(claims);
    }

    public synchronized Map<String, Map<UUID, String>> loadTrusted() {
        Map<String, Map<UUID, String>> copy = new HashMap<>();
        trusted.forEach((key, value) -> copy.put(key, new HashMap<>(value)));
        return copy;
    }

    public synchronized void insertClaim(Claim claim) throws SQLException {
        claims.add(claim);
        try { flush(); } catch (IOException exception) { claims.remove(claim); throw new SQLException("Could not save claim data", exception); }
    }

    public synchronized void deleteClaim(String claimKey) throws SQLException {
        claims.removeIf(claim -> claim.key().equals(claimKey));
        trusted.remove(claimKey);
        try { flush(); } catch (IOException exception) { throw new SQLException("Could not save claim data", exception); }
    }

    public synchronized void setTrust(String claimKey, UUID trustedUuid, String name, boolean value) throws SQLException {
        if (value) trusted.computeIfAbsent(claimKey, ignored -> new HashMap<>()).put(trustedUuid, name);
        else {
            Map<UUID, String> map = trusted.get(claimKey);
            if (map != null) {
                map.remove(trustedUuid);
                if (map.isEmpty()) trusted.remove(claimKey);
            }
        }
        try { flush(); } catch (IOException exception) { throw new SQLException("Could not save trust data", exception); }
    }

    public synchronized void savePlayer(UUID uuid, String name, boolean unlimited, int bonus, int custom, boolean bypass) throws SQLException {
        PlayerSetting previous = players.put(uuid, new PlayerSetting(name, unlimited, bonus, custom, bypass));
        try { flush(); } catch (IOException exception) { if (previous == null) players.remove(uuid); else players.put(uuid, previous); throw new SQLException("Could not save player data", exception); }
    }

    public synchronized PlayerSetting loadPlayer(UUID uuid) {
        // Unknown players get a blank name, bonus 0 and custom limit -1, which ClaimService reads
        // as no custom limit.
        return players.getOrDefault(uuid, new PlayerSetting("", false, 0, -1, false));
    }

    /**
     * Appends to the in-memory collections; open calls it before anything else is loaded.
     */
    private void read(Path source) throws IOException {
        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(Files.newInputStream(source)))) {
            if (!MAGIC.equals(stream.readUTF())) throw new IOException("Invalid PrideTra data file");
            int version = stream.readInt();
            if (version != FORMAT_VERSION) throw new IOException("Unsupported PrideTra data format");
            // Each count is read before its items; a negative or oversized count aborts the whole
            // read with IOException instead of looping over bad data.
            int claimCount = boundedCount(stream.readInt(), 1_000_000);
            for (int i = 0; i < claimCount; i++) claims.add(readClaim(stream));
            int trustCount = boundedCount(stream.readInt(), claimCount + 1);
            for (int i = 0; i < trustCount; i++) {
                String claimKey = readText(stream, 300);
                Map<UUID, String> map = new HashMap<>();
                int members = boundedCount(stream.readInt(), 100_000);
                for (int j = 0; j < members; j++) map.put(readUuid(stream), readText(stream, 32));
                // Empty member lists are skipped, matching how removals drop empty maps.
                if (!map.isEmpty()) trusted.put(claimKey, map);
            }
            int playerCount = boundedCount(stream.readInt(), 10_000_000);
            // Java evaluates arguments left to right, which matches the order flush writes: name,
            // unlimited, bonus, custom limit, bypass.
            for (int i = 0; i < playerCount; i++) players.put(readUuid(stream), new PlayerSetting(readText(stream, 32), stream.readBoolean(), boundedCount(stream.readInt(), 1_000_000), stream.readInt(), stream.readBoolean()));
        }
    }

    private Claim readClaim(DataInputStream stream) throws IOException {
        UUID owner = readUuid(stream); String name = readText(stream, 32); String id = readText(stream, 32); UUID world = readUuid(stream); String worldName = readText(stream, 128);
        // The four ints arrive in written order minX, maxX, minZ, maxZ and are passed in that
        // order.
        return new Claim(name, owner, id, world, worldName, stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
    }

    // Writes to a temporary file first and then moves it over the data file, so an interrupted save never leaves a partial file.
    private void flush() throws IOException {
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (FileOutputStream rawOut = new FileOutputStream(temporary.toFile());
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(rawOut))) {
            out.writeUTF(MAGIC); out.writeInt(FORMAT_VERSION); out.writeInt(claims.size());
            for (Claim claim : claims) writeClaim(out, claim);
            out.writeInt(trusted.size());
            for (Map.Entry<String, Map<UUID, String>> entry : trusted.entrySet()) {
                out.writeUTF(entry.getKey()); out.writeInt(entry.getValue().size());
                for (var member : entry.getValue().entrySet()) { writeUuid(out, member.getKey()); out.writeUTF(safe(member.getValue(), 32)); }
            }
            out.writeInt(players.size());
            for (var entry : players.entrySet()) { writeUuid(out, entry.getKey()); var setting = entry.getValue(); out.writeUTF(safe(setting.name(), 32)); out.writeBoolean(setting.unlimited()); out.writeInt(setting.bonusLimit()); out.writeInt(setting.customLimit()); out.writeBoolean(setting.bypass()); }
            // Syncing forces the bytes to disk before the move, so the renamed file is complete.
            out.flush(); rawOut.getFD().sync();
        }
        // Falls back to a plain replacing move when the file system cannot move atomically.
        try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException exception) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); }
    }

    private void writeClaim(DataOutputStream out, Claim claim) throws IOException {
        writeUuid(out, claim.ownerUuid()); out.writeUTF(safe(claim.owner(), 32)); out.writeUTF(safe(claim.id(), 32));
        writeUuid(out, claim.worldUuid()); out.writeUTF(safe(claim.worldName(), 128));
        out.writeInt(claim.minX()); out.writeInt(claim.maxX()); out.writeInt(claim.minZ()); out.writeInt(claim.maxZ());
    }

    /**
     * A UUID is stored as its high then low 64 bits, 16 bytes in all.
     */
    private static void writeUuid(DataOutputStream out, UUID uuid) throws IOException { out.writeLong(uuid.getMostSignificantBits()); out.writeLong(uuid.getLeastSignificantBits()); }
    private static UUID readUuid(DataInputStream in) throws IOException { return new UUID(in.readLong(), in.readLong()); }
    /**
     * Null becomes empty and longer strings are cut to max characters; used on both write and
     * read.
     */
    private static String safe(String value, int max) { return value == null ? "" : value.length() <= max ? value : value.substring(0, max); }
    private static String readText(DataInputStream in, int max) throws IOException { return safe(in.readUTF(), max); }

    private static int boundedCount(int count, int maximum) throws IOException {
        if (count < 0 || count > maximum) throw new IOException("Invalid PrideTra data count");
        return count;
    }

    /**
     * Nothing stays open between saves, since each flush opens and closes its own stream.
     */
    @Override public synchronized void close() { }

    public record PlayerSetting(String name, boolean unlimited, int bonusLimit, int customLimit, boolean bypass) {}
}
