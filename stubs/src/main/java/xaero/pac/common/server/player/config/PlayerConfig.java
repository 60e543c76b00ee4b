// Stand-in for Open Parties and Claims' PlayerConfig (xaero.pac.common.server.player.config.PlayerConfig): the owner
// ids of server claims and of expired claims.
package xaero.pac.common.server.player.config;

import java.util.UUID;

public final class PlayerConfig {
    public static final UUID SERVER_CLAIM_UUID = new UUID(0L, 0L);
    public static final UUID EXPIRED_CLAIM_UUID = new UUID(0L, 1L);

    private PlayerConfig() {
    }
}
