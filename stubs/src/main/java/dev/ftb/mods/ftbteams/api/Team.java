// Stand-in for FTB Teams' Team (dev.ftb.mods.ftbteams.api.Team): a player's own team (owner = that player) or a
// server team.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;

public record Team(UUID owner, boolean serverTeam) {
    public UUID getOwner() {
        return owner;
    }

    public boolean isServerTeam() {
        return serverTeam;
    }
}
