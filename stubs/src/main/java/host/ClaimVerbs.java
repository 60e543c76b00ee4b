// Part of the stand-in host: the claim verbs (claim, unclaim, forceload, unforceload <name>), done to the chunk the
// player stands in through each loaded claims stand-in, as that mod's own claim command would.
package host;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import java.util.UUID;
import net.minecraft.class_1923;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import xaero.pac.common.claims.player.PlayerChunkClaim;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.ServerClaimsManager;

final class ClaimVerbs {
    private ClaimVerbs() {
    }

    static void run(Host host, String verb, class_3222 player) {
        class_1923 chunk = player.method_31476();
        String where = player.method_7334().name() + " " + verb + " chunk " + chunk + ": ";
        if (host.hasOption("ftbchunks")) {
            System.out.println("[FTB Chunks] " + where + ftb(verb, player, chunk));
        }
        if (host.hasOption("opac")) {
            System.out.println("[Open Parties and Claims] " + where + opac(host, verb, player, chunk));
        }
        if (!host.hasOption("ftbchunks") && !host.hasOption("opac")) {
            System.out.println("[Host] No claims mod loaded (start with ftbchunks or opac)");
        }
    }

    /** Through the player's own team. */
    private static String ftb(String verb, class_3222 player, class_1923 chunk) {
        ChunkTeamData team = FTBChunksAPI.api().getManager().getOrCreateData(new Team(player.method_5667(), false));
        ChunkDimPos pos = new ChunkDimPos(player.method_37908().method_27983(), chunk.field_9181, chunk.field_9180);
        ClaimResult result = switch (verb) {
            case "claim" -> team.claim(player.method_64396(), pos, false);
            case "unclaim" -> team.unclaim(player.method_64396(), pos, false);
            case "forceload" -> team.forceLoad(player.method_64396(), pos, false);
            default -> team.unForceLoad(player.method_64396(), pos, false);
        };
        return result.message();
    }

    private static String opac(Host host, String verb, class_3222 player, class_1923 chunk) {
        ServerClaimsManager claims = OpenPACServerAPI.get(host.server()).getServerClaimsManager();
        class_2960 dimension = player.method_37908().method_27983().method_29177();
        int x = chunk.field_9181;
        int z = chunk.field_9180;
        UUID id = player.method_5667();
        PlayerChunkClaim current = claims.get(dimension, x, z);
        if (verb.equals("claim")) {
            if (current != null) {
                return "chunk already claimed";
            }
            // The claim is set directly through the claims manager; the mod's own claim command
            // also checks the player's claim and force-load limits, which nothing here does.
            claims.claim(dimension, id, 0, x, z, false);
            return "done";
        }
        if (current == null || !current.playerId().equals(id)) {
            return "chunk not claimed by this player";
        }
        if (verb.equals("unclaim")) {
            claims.unclaim(dimension, x, z);
            return "done";
        }
        boolean load = verb.equals("forceload");
        if (current.isForceloadable() == load) {
            return load ? "chunk already force-loaded" : "chunk not force-loaded";
        }
        claims.claim(dimension, id, current.getSubConfigIndex(), x, z, load);
        return "done";
    }
}
