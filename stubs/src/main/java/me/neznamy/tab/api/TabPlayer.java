// Stand-in for TAB's TabPlayer: the player a placeholder is resolved for.
package me.neznamy.tab.api;

import java.util.UUID;

@FunctionalInterface
public interface TabPlayer {
    UUID getUniqueId();
}
