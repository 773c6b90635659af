package com.pridetra.model;

import java.util.UUID;

/**
 * A rectangle of blocks in one world, in X and Z with both edges included, owned by one player and
 * named by an ID unique among that owner's claims.
 */
public record Claim(String owner, UUID ownerUuid, String id, UUID worldUuid, String worldName, int minX, int maxX, int minZ, int maxZ) {
    /**
     * The corners may come in either order, so each pair is sorted into its smaller and larger value.
     */
    public Claim {
        int x = minX; minX = Math.min(x, maxX); maxX = Math.max(x, maxX);
        int z = minZ; minZ = Math.min(z, maxZ); maxZ = Math.max(z, maxZ);
    }

    /**
     * The "ownerUUID:id" key that claims are stored and looked up by.
     */
    public String key() { return ownerUuid + ":" + id; }
    /**
     * Computed in long, so a huge selection cannot overflow. Corners 0 and 9 on both axes give 100.
     */
    public long area() { return ((long) maxX - minX + 1) * ((long) maxZ - minZ + 1); }
    public boolean contains(UUID world, int x, int z) { return worldUuid.equals(world) && x >= minX && x <= maxX && z >= minZ && z <= maxZ; }
    public boolean overlaps(Claim other) {
        return worldUuid.equals(other.worldUuid) && minX <= other.maxX && other.minX <= maxX && minZ <= other.maxZ && other.minZ <= maxZ;
    }
}
