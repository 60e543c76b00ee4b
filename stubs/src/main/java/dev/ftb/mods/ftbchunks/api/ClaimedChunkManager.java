// Stand-in for FTB Chunks' ClaimedChunkManager (dev.ftb.mods.ftbchunks.api.ClaimedChunkManager): every claimed chunk
// by position and dimension, and each team's claim data.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ClaimedChunkManager {
    final Map<ChunkDimPos, ClaimedChunk> claims = new LinkedHashMap<>();
    private final Map<Team, ChunkTeamData> teams = new HashMap<>();

    public Collection<ClaimedChunk> getAllClaimedChunks() {
        return List.copyOf(claims.values());
    }

    public ChunkTeamData getOrCreateData(Team team) {
        return teams.computeIfAbsent(team, owner -> new ChunkTeamData(this, owner));
    }
}
