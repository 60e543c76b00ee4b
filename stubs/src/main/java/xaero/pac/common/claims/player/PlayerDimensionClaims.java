// Stand-in for Open Parties and Claims' player dimension claims (xaero.pac.common.claims.player.api
// .IPlayerDimensionClaimsAPI): one player's claimed chunks in one dimension, streamed as lists of the chunks that
// share a claim state.
package xaero.pac.common.claims.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.class_1923;

public final class PlayerDimensionClaims {
    public final Map<class_1923, PlayerChunkClaim> claims = new LinkedHashMap<>();

    public Stream<PlayerClaimPosList> getStream() {
        Map<PlayerChunkClaim, List<class_1923>> byState = new LinkedHashMap<>();
        claims.forEach((pos, claim) -> byState.computeIfAbsent(claim, state -> new ArrayList<>()).add(pos));
        return byState.entrySet().stream().map(entry -> new PlayerClaimPosList(entry.getKey(), entry.getValue()));
    }
}
