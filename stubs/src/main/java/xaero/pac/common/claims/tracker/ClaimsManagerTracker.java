// Stand-in for Open Parties and Claims' claims tracker (xaero.pac.common.claims.tracker.api
// .IClaimsManagerTrackerRegisterAPI): the listeners told of every chunk claim change.
package xaero.pac.common.claims.tracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_2960;
import xaero.pac.common.claims.player.PlayerChunkClaim;
import xaero.pac.common.claims.tracker.api.IClaimsManagerListenerAPI;

public final class ClaimsManagerTracker {
    private final List<IClaimsManagerListenerAPI> listeners = new CopyOnWriteArrayList<>();

    public void register(IClaimsManagerListenerAPI listener) {
        listeners.add(listener);
    }

    public void onChunkChange(class_2960 dimension, int chunkX, int chunkZ, PlayerChunkClaim claim) {
        listeners.forEach(listener -> listener.onChunkChange(dimension, chunkX, chunkZ, claim));
    }
}
