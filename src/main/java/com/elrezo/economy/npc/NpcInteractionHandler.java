/*
 * Handles server-side interaction with entities tagged as tracked NPCs, and the follow-up choice
 * from an NPC menu. An interaction finds the spawn record by entity UUID and then the definition
 * by NPC id. It sends each dialogue ability and runs each command ability, then either opens the
 * single openable ability directly or sends a numbered menu when there are several. A menu
 * selection comes back as a spawn id plus an index, is checked against dimension and distance, and
 * indexes into the same openable list.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class NpcInteractionHandler {
    private NpcInteractionHandler() {
    }

    public static boolean isTrackedNpcEntity(class_1297 entity) {
        return entity.method_5752().contains("meco_npc");
    }

    public static boolean handleInteract(class_3222 player, class_1297 entity) {
        // Returns false only for untagged entities, so true means the interaction is consumed even
        // when no record or definition is found.
        if (!isTrackedNpcEntity(entity)) {
            return false;
        }

        NpcSpawnTracker.SpawnRecord record = MiguelEconomy.getNpcSpawnTracker().findByEntityUuid(entity.method_5667());
        if (record == null) {
            // A tagged entity with no spawn record is consumed silently, while a missing
            // definition below sends the player a message.
            return true;
        }

        NpcDefinition definition = MiguelEconomy.getNpcService().getDefinition(record.getNpcId());
        if (definition == null) {
            player.method_64398(class_2561.method_43470("This NPC's definition is missing."));
            return true;
        }

        for (NpcAbility.DialogueAbility dialogue : definition.getDialogueAbilities()) {
            sendDialogue(player, dialogue);
        }
        for (NpcAbility.CommandsAbility commands : definition.getCommandsAbilities()) {
            NpcCommandRunner.run(player, commands);
        }

        List<NpcAbility> openable = definition.getOpenableAbilities();
        // With zero openable abilities nothing opens, but the dialogue and commands above have
        // still run.
        if (openable.size() == 1) {
            NpcAbilityOpener.open(player, openable.get(0));
        } else if (openable.size() > 1) {
            NpcNetworkBridge.openNpcMenu(player, buildMenuSnapshot(record.getSpawnId(), definition, openable));
        }

        return true;
    }

    public static void handleMenuSelect(class_3222 player, String spawnId, int index) {
        NpcSpawnTracker.SpawnRecord record = MiguelEconomy.getNpcSpawnTracker().getSpawn(spawnId);
        if (record == null) {
            return;
        }

        // Squared distance: the player must be in the same dimension and within 8 blocks
        if (!record.getDimension().equals(player.method_51469().method_27983().method_29177().toString())
                || player.method_5649(record.getX(), record.getY(), record.getZ()) > 64.0) {
            return;
        }

        NpcDefinition definition = MiguelEconomy.getNpcService().getDefinition(record.getNpcId());
        if (definition == null) {
            return;
        }

        List<NpcAbility> openable = definition.getOpenableAbilities();
        // The index is a position in getOpenableAbilities, matching the numbering
        // buildMenuSnapshot used, and out-of-range values are ignored.
        if (index < 0 || index >= openable.size()) {
            return;
        }

        NpcAbilityOpener.open(player, openable.get(index));
    }

    private static NpcPackets.NpcMenuSnapshotPayload buildMenuSnapshot(
            String spawnId,
            NpcDefinition definition,
            List<NpcAbility> openable
    ) {
        List<NpcPackets.MenuEntry> entries = new ArrayList<>();
        for (int i = 0; i < openable.size(); i++) {
            // Entry i labels openable.get(i), so handleMenuSelect can map a returned index
            // straight back to its ability.
            entries.add(new NpcPackets.MenuEntry(i, NpcAbilityOpener.menuLabel(openable.get(i))));
        }

        return new NpcPackets.NpcMenuSnapshotPayload(spawnId, definition.getName(), entries);
    }

    private static void sendDialogue(class_3222 player, NpcAbility.DialogueAbility dialogue) {
        // The name is read once here, so every delayed line uses the name as it was at interaction
        // time.
        String playerName = player.method_5477().getString();
        List<String> lines = dialogue.lines();
        int delayTicks = dialogue.delayTicks();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Line i is scheduled after i * delayTicks, so three lines with 20 ticks go out at 0,
            // 20 and 40. Each line is skipped if player.method_31481() is true when it runs.
            NpcScheduler.schedule(i * delayTicks, () -> {
                if (player.method_31481()) {
                    return;
                }
                player.method_64398(NpcTextUtil.colorizedComponent(NpcTextUtil.withPlayerName(line, playerName)));
            });
        }
    }
}
