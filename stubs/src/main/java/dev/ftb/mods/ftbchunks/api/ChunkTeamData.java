// Stand-in for FTB Chunks' ChunkTeamData (dev.ftb.mods.ftbchunks.api.ChunkTeamData): a team's claiming — claim,
// unclaim, force-load and un-force-load a chunk, each announced by the BEFORE event (which may refuse it) and, once
// made, the AFTER event of ClaimedChunkEvent.
package dev.ftb.mods.ftbchunks.api;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.Event;
import dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import net.minecraft.class_2168;

import java.util.function.Function;

/**
 * Unlike FTB Chunks, no per-team limit on claimed or force-loaded chunks is enforced here; claim
 * refuses only a chunk already claimed, and the others only a chunk this team doesn't hold or
 * already in the asked force-load state.
 */
public final class ChunkTeamData {
    private final ClaimedChunkManager manager;
    private final Team team;

    ChunkTeamData(ClaimedChunkManager manager, Team team) {
        this.manager = manager;
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }

    public ClaimResult claim(class_2168 source, ChunkDimPos pos, boolean checkOnly) {
        if (manager.claims.containsKey(pos)) {
            return new ClaimResult(false, "chunk already claimed");
        }
        ClaimedChunk chunk = new ClaimedChunk(this, pos);
        return change(ClaimedChunkEvent.BEFORE_CLAIM, ClaimedChunkEvent.AFTER_CLAIM, source, chunk, checkOnly,
                () -> manager.claims.put(pos, chunk));
    }

    public ClaimResult unclaim(class_2168 source, ChunkDimPos pos, boolean checkOnly) {
        return withOwnedChunk(pos, chunk -> change(ClaimedChunkEvent.BEFORE_UNCLAIM, ClaimedChunkEvent.AFTER_UNCLAIM,
                source, chunk, checkOnly, () -> manager.claims.remove(pos)));
    }

    public ClaimResult forceLoad(class_2168 source, ChunkDimPos pos, boolean checkOnly) {
        return setForceLoaded(source, pos, checkOnly, true);
    }

    public ClaimResult unForceLoad(class_2168 source, ChunkDimPos pos, boolean checkOnly) {
        return setForceLoaded(source, pos, checkOnly, false);
    }

    private ClaimResult setForceLoaded(class_2168 source, ChunkDimPos pos, boolean checkOnly, boolean load) {
        return withOwnedChunk(pos, chunk -> {
            if (chunk.forceLoaded == load) {
                return new ClaimResult(false, load ? "chunk already force-loaded" : "chunk not force-loaded");
            }
            return change(load ? ClaimedChunkEvent.BEFORE_LOAD : ClaimedChunkEvent.BEFORE_UNLOAD,
                    load ? ClaimedChunkEvent.AFTER_LOAD : ClaimedChunkEvent.AFTER_UNLOAD, source, chunk, checkOnly,
                    () -> chunk.forceLoaded = load);
        });
    }

    /** Applies the action to the chunk at pos when this team claimed it; refuses otherwise. */
    private ClaimResult withOwnedChunk(ChunkDimPos pos, Function<ClaimedChunk, ClaimResult> action) {
        ClaimedChunk chunk = manager.claims.get(pos);
        if (chunk == null || chunk.getTeamData() != this) {
            return new ClaimResult(false, "chunk not claimed by this team");
        }
        return action.apply(chunk);
    }

    private static ClaimResult change(Event<ClaimedChunkEvent.Before> before, Event<ClaimedChunkEvent.After> after,
            class_2168 source, ClaimedChunk chunk, boolean checkOnly, Runnable apply) {
        CompoundEventResult<ClaimResult> answer = before.invoker().before(source, chunk);
        if (answer.interruptsFurtherEvaluation()) {
            return answer.object();
        }
        if (!checkOnly) {
            apply.run();
            after.invoker().after(source, chunk);
        }
        return ClaimResult.SUCCESS;
    }
}
