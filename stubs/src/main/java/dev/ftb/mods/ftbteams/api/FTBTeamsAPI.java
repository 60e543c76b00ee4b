// Stand-in for FTB Teams' FTBTeamsAPI (dev.ftb.mods.ftbteams.api.FTBTeamsAPI): only probed for, to tell that FTB Teams
// is installed; the teams themselves are Team values.
package dev.ftb.mods.ftbteams.api;

public final class FTBTeamsAPI {
    private FTBTeamsAPI() {
    }
}
