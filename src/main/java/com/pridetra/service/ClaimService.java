/*
 * Keeps every claim, trust list and per-player limit state in memory, loaded once from
 * StorageManager at construction and written back through it on each change. Position lookups go
 * through a spatial index that maps fixed-size grid cells to the keys of claims reaching into
 * them, so a point query only tests claims sharing its cell. Mutating methods call storage first
 * and change memory only after the save returns, so a thrown SQLException leaves the maps as they
 * were. Player state is read lazily and cached until forget is called.
 */
package com.pridetra.service;

import com.pridetra.PrideTraPlugin;
import com.pridetra.model.Claim;
import com.pridetra.storage.StorageManager;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class ClaimService {
    private final PrideTraPlugin plugin; private final StorageManager storage;
    /**
     * Claims by key; spatial and trusted refer to claims only through these keys.
     */
    private final Map<String, Claim> claims = new HashMap<>();
    /**
     * Claim key to trusted player UUID and stored name; owners are never listed here.
     */
    private final Map<String, Map<UUID, String>> trusted = new HashMap<>();
    private final Map<UUID, PlayerState> states = new HashMap<>();
    /**
     * Grid cell to the keys of every claim whose rectangle reaches into that cell, so a claim
     * spanning several cells appears under each.
     */
    private final Map<Cell, Set<String>> spatial = new HashMap<>();
    private final int cellSize; private final long maxArea;

    public ClaimService(PrideTraPlugin plugin, StorageManager storage) throws SQLException {
        this.plugin = plugin; this.storage = storage;
        // Cells are at least 16 blocks wide whatever the config says; larger cells mean fewer
        // index entries per claim but more claims tested per lookup.
        this.cellSize = Math.max(16, plugin.getConfig().getInt("claims.cell-size", 128));
        this.maxArea = Math.max(1, plugin.getConfig().getLong("claims.max-area", 1_000_000L));
        // Claims are indexed before trust data is copied in, and the trust map from storage is
        // already a fresh copy.
        for (Claim claim : storage.loadClaims()) addMemory(claim);
        trusted.putAll(storage.loadTrusted());
    }

    public Collection<Claim> allClaims() { return Collections.unmodifiableCollection(claims.values()); }
    public Claim byKey(String key) { return claims.get(key); }
    /**
     * Maps the block coordinates to one cell and tests only claims indexed there; the first
     * containing claim is returned.
     */
    public Claim at(Location location) {
        if (location == null || location.getWorld() == null) return null;
        Cell cell = cell(location.getWorld().getUID(), location.getBlockX(), location.getBlockZ());
        for (String key : spatial.getOrDefault(cell, Set.of())) {
            Claim claim = claims.get(key);
            if (claim != null && claim.contains(location.getWorld().getUID(), location.getBlockX(), location.getBlockZ())) return claim;
        }
        return null;
    }
    public Claim at(UUID world, int x, int z) {
        for (String key : spatial.getOrDefault(cell(world, x, z), Set.of())) {
            Claim claim = claims.get(key);
            if (claim != null && claim.contains(world, x, z)) return claim;
        }
        return null;
    }
    /**
     * Tests every cell the candidate covers, so a claim spanning cells 0 to 2 is checked against
     * claims in all three.
     */
    public boolean overlaps(Claim candidate) {
        for (Cell cell : cells(candidate)) for (String key : spatial.getOrDefault(cell, Set.of())) {
            Claim existing = claims.get(key);
            if (existing != null && existing.overlaps(candidate)) return true;
        }
        return false;
    }

    /**
     * Checks run in order: area, overlap, then duplicate key, each throwing
     * IllegalArgumentException with a short reason and saving nothing.
     */
    public void create(Claim claim) throws SQLException {
        if (claim.area() > maxArea) throw new IllegalArgumentException("area");
        if (overlaps(claim)) throw new IllegalArgumentException("overlap");
        if (claims.containsKey(claim.key())) throw new IllegalArgumentException("duplicate");
        // Storage first: if the save throws, the claim never enters memory or the index.
        storage.insertClaim(claim); addMemory(claim);
    }

    public void delete(Claim claim) throws SQLException {
        if (claim == null) return;
        storage.deleteClaim(claim.key()); removeMemory(claim);
    }

    public boolean isTrusted(Claim claim, UUID uuid) {
        // The owner counts as trusted without any entry in the trust map.
        return claim.ownerUuid().equals(uuid) || trusted.getOrDefault(claim.key(), Map.of()).containsKey(uuid);
    }
    public Set<Map.Entry<UUID, String>> trusted(Claim claim) {
        return Collections.unmodifiableSet(trusted.getOrDefault(claim.key(), Map.of()).entrySet());
    }
    /**
     * Memory changes only if the storage call succeeds; removing the last member drops the claim's
     * map so empty maps do not linger.
     */
    public void setTrusted(Claim claim, UUID uuid, String name, boolean value) throws SQLException {
        storage.setTrust(claim.key(), uuid, name, value);
        if (value) trusted.computeIfAbsent(claim.key(), ignored -> new HashMap<>()).put(uuid, name);
        else {
            Map<UUID, String> map = trusted.get(claim.key());
            if (map != null) { map.remove(uuid); if (map.isEmpty()) trusted.remove(claim.key()); }
        }
    }

    public int ownerCount(UUID owner) {
        // Linear scan over all claims, so cost grows with the total claim count.
        int count = 0; for (Claim claim : claims.values()) if (claim.ownerUuid().equals(owner)) count++;
        return count;
    }

    /**
     * Unlimited returns Long.MAX_VALUE; a custom limit of zero or more overrides everything else;
     * otherwise the configured default is raised to the highest held tier from 15 to 35, the bonus
     * is added and the result floored at 0. Example: default 10, holding pridetra.limit.20, bonus
     * 3 gives 23.
     */
    public long limit(Player player) {
        PlayerState state = state(player);
        if (state.unlimited) return Long.MAX_VALUE;
        if (state.customLimit >= 0) return state.customLimit;
        int best = plugin.getConfig().getInt("claims.default-limit", 10);
        for (int permission : new int[]{15, 20, 25, 30, 35}) {
            if (player.hasPermission("pridetra.limit." + permission)) best = Math.max(best, permission);
        }
        return Math.max(0, best + state.bonusLimit);
    }

    public void setUnlimited(Player player, boolean enabled) throws SQLException {
        PlayerState state = state(player); state.unlimited = enabled; persist(player, state);
    }
    public void grant(Player player, int amount) throws SQLException {
        // The bonus never drops below zero: a bonus of 2 with a grant of -5 becomes 0.
        PlayerState state = state(player); state.bonusLimit = Math.max(0, state.bonusLimit + amount); persist(player, state);
    }
    public void setCustomLimit(Player player, int limit) throws SQLException {
        PlayerState state = state(player); state.customLimit = limit; persist(player, state);
    }
    /**
     * Either the permission or the stored toggle turns bypass on.
     */
    public boolean bypass(Player player) { return player.hasPermission("pridetra.bypass") || state(player).bypass; }
    /**
     * Drops the cached state so the next access reloads it from storage.
     */
    public void forget(UUID uuid) { states.remove(uuid); }
    public void setBypass(Player player, boolean enabled) throws SQLException {
        PlayerState state = state(player); state.bypass = enabled; persist(player, state);
    }

    private PlayerState state(Player player) {
        // Loaded once per UUID and cached; a blank stored name falls back to the player's current
        // name.
        return states.computeIfAbsent(player.getUniqueId(), uuid -> {
            StorageManager.PlayerSetting setting = storage.loadPlayer(uuid);
            return new PlayerState(setting.unlimited(), setting.bonusLimit(), setting.customLimit(), setting.bypass(), setting.name().isBlank() ? player.getName() : setting.name());
        });
    }

    private void persist(Player player, PlayerState state) throws SQLException {
        // Refreshes the stored name from the live player on every save.
        state.name = player.getName();
        storage.savePlayer(player.getUniqueId(), state.name, state.unlimited, state.bonusLimit, state.customLimit, state.bypass);
    }
    private void addMemory(Claim claim) {
        claims.put(claim.key(), claim);
        for (Cell cell : cells(claim)) spatial.computeIfAbsent(cell, ignored -> new HashSet<>()).add(claim.key());
    }
    private void removeMemory(Claim claim) {
        claims.remove(claim.key());
        for (Cell cell : cells(claim)) {
            Set<String> keys = spatial.get(cell);
            // Empty cell sets are removed so the index only holds cells that contain claims.
            if (keys != null) { keys.remove(claim.key()); if (keys.isEmpty()) spatial.remove(cell); }
        }
        // Trust entries belong to the claim and are dropped with it.
        trusted.remove(claim.key());
    }
    private Set<Cell> cells(Claim claim) {
        Set<Cell> result = new HashSet<>();
        // floorDiv rounds toward negative infinity, so with cell size 128 x=-1 lands in cell -1,
        // not 0; a claim from x=100 to 300 covers cells 0, 1 and 2.
        long minX = Math.floorDiv(claim.minX(), cellSize), maxX = Math.floorDiv(claim.maxX(), cellSize);
        long minZ = Math.floorDiv(claim.minZ(), cellSize), maxZ = Math.floorDiv(claim.maxZ(), cellSize);
        for (long x = minX; x <= maxX; x++) for (long z = minZ; z <= maxZ; z++) result.add(new Cell(claim.worldUuid(), x, z));
        return result;
    }
    private Cell cell(UUID world, int x, int z) { return new Cell(world, Math.floorDiv(x, cellSize), Math.floorDiv(z, cellSize)); }
    /**
     * The world is part of the key so equal coordinates in different worlds never share a bucket.
     */
    private record Cell(UUID world, long x, long z) {}
    private static final class PlayerState {
        /**
         * A customLimit below zero means no custom limit applies.
         */
        boolean unlimited; int bonusLimit; int customLimit; boolean bypass; String name;
        PlayerState(boolean unlimited, int bonusLimit, int customLimit, boolean bypass, String name) {
            this.unlimited = unlimited; this.bonusLimit = bonusLimit; this.customLimit = customLimit; this.bypass = bypass; this.name = name;
        }
    }
}
