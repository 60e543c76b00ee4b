/*
 * An immutable description of one NPC: its id, display name, entity id, name visibility and an
 * ordered list of abilities. The three filter methods each return the abilities of one kind,
 * keeping the original order. toJson writes the fields and then asks each ability to write itself.
 */
package com.elrezo.economy.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class NpcDefinition {

    private final String id;
    private final String name;

    private final String entityId;

    private final boolean nameVisible;

    private final List<NpcAbility> abilities;

    public NpcDefinition(String id, String name, String entityId, boolean nameVisible, List<NpcAbility> abilities) {
        this.id = id;
        this.name = name;
        this.entityId = entityId;
        this.nameVisible = nameVisible;
        // The copy makes the ability list unmodifiable. A null list or a null entry throws
        // NullPointerException here.
        this.abilities = List.copyOf(abilities);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEntityId() {
        return entityId;
    }

    public boolean isNameVisible() {
        return nameVisible;
    }

    public List<NpcAbility> getAbilities() {
        return abilities;
    }

    /**
     * Each call builds a new mutable list in the original order; isOpenable keeps shop, banker,
     * market and orders abilities.
     */
    public List<NpcAbility> getOpenableAbilities() {
        List<NpcAbility> openable = new ArrayList<>();
        for (NpcAbility ability : abilities) {
            if (ability.isOpenable()) {
                openable.add(ability);
            }
        }
        return openable;
    }

    /**
     * Matched by record type, so every DialogueAbility is returned, in its original order.
     */
    public List<NpcAbility.DialogueAbility> getDialogueAbilities() {
        List<NpcAbility.DialogueAbility> dialogues = new ArrayList<>();
        for (NpcAbility ability : abilities) {
            if (ability instanceof NpcAbility.DialogueAbility dialogue) {
                dialogues.add(dialogue);
            }
        }
        return dialogues;
    }

    /**
     * Same pattern for CommandsAbility, whose lists NpcCommandRunner runs.
     */
    public List<NpcAbility.CommandsAbility> getCommandsAbilities() {
        List<NpcAbility.CommandsAbility> commands = new ArrayList<>();
        for (NpcAbility ability : abilities) {
            if (ability instanceof NpcAbility.CommandsAbility commandsAbility) {
                commands.add(commandsAbility);
            }
        }
        return commands;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        // entityId is written under the key "entity", not "entityId".
        json.addProperty("entity", entityId);
        json.addProperty("nameVisible", nameVisible);
        JsonArray abilityArray = new JsonArray();
        // Abilities are written in list order, each through its own toJson with its "type" tag.
        for (NpcAbility ability : abilities) {
            abilityArray.add(ability.toJson());
        }
        json.add("abilities", abilityArray);
        return json;
    }
}
