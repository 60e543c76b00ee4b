// Stand-in for FTB Chunks' ClaimResult (dev.ftb.mods.ftbchunks.api.ClaimResult): whether a claim change was made, and
// why not.
package dev.ftb.mods.ftbchunks.api;

public record ClaimResult(boolean success, String message) {
    static final ClaimResult SUCCESS = new ClaimResult(true, "done");

    public boolean isSuccess() {
        return success;
    }
}
