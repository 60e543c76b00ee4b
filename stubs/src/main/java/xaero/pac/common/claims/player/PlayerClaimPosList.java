// Stand-in for Open Parties and Claims' claim position list (xaero.pac.common.claims.player.api
// .IPlayerClaimPosListAPI): the chunks of one dimension that share one claim state.
package xaero.pac.common.claims.player;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.class_1923;

public record PlayerClaimPosList(PlayerChunkClaim claimState, List<class_1923> positions) {
    public PlayerChunkClaim getClaimState() {
        return claimState;
    }

    public Stream<class_1923> getStream() {
        return positions.stream();
    }
}
