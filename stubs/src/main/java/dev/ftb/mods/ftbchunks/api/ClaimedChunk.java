// Stand-in for FTB Chunks' ClaimedChunk (dev.ftb.mods.ftbchunks.api.ClaimedChunk): one claimed chunk, its team and
// whether it is force-loaded.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public final class ClaimedChunk {
    private final ChunkTeamData teamData;
    private final ChunkDimPos pos;
    boolean forceLoaded;

    ClaimedChunk(ChunkTeamData teamData, ChunkDimPos pos) {
        this.teamData = teamData;
        this.pos = pos;
    }

    public ChunkDimPos getPos() {
        return pos;
    }

    public boolean isForceLoaded() {
        return forceLoaded;
    }

    public ChunkTeamData getTeamData() {
        return teamData;
    }
}
