/*
 * Loads NPC definitions from the JSON files in an "npcs" folder under the mod config directory
 * into a map keyed by id, and can replace those files with a validated dashboard draft. initialize
 * sets the folder and calls reload. Until initialize has run, reload loads nothing and
 * writeDashboardDraft throws. Disk files and drafts are both parsed by parseDefinition and its
 * helpers, which reject bad input with an IOException that names the field. A dashboard write
 * validates the whole draft, backs up the current files, deletes them, then writes each NPC
 * through a temp file. A write does not change the in-memory map; reload reads the new files.
 */
package com.elrezo.economy.npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

public class NpcService {
    /**
     * Pretty printing writes each NPC file as indented, multi-line JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Names one backup folder per write, to the second, in server local time.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Used when an NPC's "entity" field is absent or JSON null; it is still checked against the
     * entity registry.
     */
    private static final String DEFAULT_ENTITY = "minecraft:villager";

    /**
     * LinkedHashMap keeps insertion order, and reload inserts in sorted file-name order, so
     * getDefinitions returns NPCs in that order.
     */
    private final Map<String, NpcDefinition> definitions = new LinkedHashMap<>();
    /**
     * Null until initialize runs.
     */
    private Path npcsDir;

    /**
     * An IOException from reload is logged and not rethrown, so the service keeps whatever reload
     * managed to load, which may be nothing.
     */
    public void initialize(Path modConfigDir) {
        npcsDir = modConfigDir.resolve("npcs");
        try {
            reload();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to initialize NPC service: " + e.getMessage());
        }
    }

    public void reload() throws IOException {
        // The map is cleared before the folder is read, so a failed listing leaves it empty rather
        // than holding the previous set.
        definitions.clear();

        if (npcsDir == null) return;

        Files.createDirectories(npcsDir);

        // Paths are collected first so the directory stream is closed before any file is parsed.
        List<Path> jsonFiles = new ArrayList<>();
        try (Stream<Path> stream = Files.list(npcsDir)) {
            // Only the suffix is checked here, so leftover ".json.tmp" files from writes are never
            // loaded.
            stream.filter(p -> p.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(jsonFiles::add);
        }

        for (Path file : jsonFiles) {
            // The catch is per file, so one malformed file is logged and skipped while the rest
            // still load.
            try {
                NpcDefinition definition = loadDefinition(file);
                // Ids need not match file names. With a.json and b.json both declaring id "smith",
                // sorted order loads a.json and skips b.json.
                if (definitions.containsKey(definition.getId())) {
                    System.err.println("[MiguelEconomy] NPC file '" + file.getFileName()
                            + "' has duplicate id '" + definition.getId() + "', skipping.");
                    continue;
                }
                definitions.put(definition.getId(), definition);
                System.out.println("[MiguelEconomy] Loaded NPC definition '" + definition.getId() + "'.");
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] Failed to load NPC file '" + file.getFileName()
                        + "': " + e.getMessage());
            }
        }
    }

    /**
     * Runs the same validation as a write without touching disk. Both methods are synchronized on
     * this service.
     */
    public synchronized void checkDashboardDraft(JsonObject draft, MinecraftServer server) throws IOException {
        validateDashboardDraft(draft, server);
    }

    public synchronized void writeDashboardDraft(JsonObject draft, MinecraftServer server) throws IOException {
        if (npcsDir == null) {
            throw new IOException("NPC service is not initialized");
        }

        // The whole draft is validated before any file is changed, so a rejected draft leaves the
        // folder as it was.
        List<NpcDefinition> validated = validateDashboardDraft(draft, server);
        Files.createDirectories(npcsDir);
        // Backing up before the deletions below means the previous files remain under
        // backups/<timestamp>.
        backupCurrentNpcFiles();

        // Replace set semantics: after a dashboard write, disk must contain exactly this set.
        for (Path file : listNpcJsonFiles()) {
            // listNpcJsonFiles returns only regular files, so the backups folder is not deleted.
            Files.deleteIfExists(file);
        }

        for (NpcDefinition definition : validated) {
            // The id pattern allows no '/', so each target is a direct child of npcsDir.
            Path target = npcsDir.resolve(definition.getId() + ".json");
            // The ".tmp" suffix keeps a half-written file out of reload's ".json" filter.
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(definition.toJson()) + "\n", StandardCharsets.UTF_8);
            // The file is written fully to the temp path and then moved, so the target is not left
            // partly written by a failed write.
            moveReplace(temp, target);
        }
    }

    /**
     * Returns the definitions in draft order and stops at the first problem found. A null server
     * skips only the inline shop template checks.
     */
    private List<NpcDefinition> validateDashboardDraft(JsonObject draft, MinecraftServer server) throws IOException {
        if (draft == null || !draft.has("npcs") || !draft.get("npcs").isJsonArray()) {
            throw new IOException("NPC draft must include an npcs array");
        }

        JsonArray npcArray = draft.getAsJsonArray("npcs");
        Set<String> ids = new HashSet<>();
        List<NpcDefinition> validated = new ArrayList<>();
        for (int i = 0; i < npcArray.size(); i++) {
            JsonElement element = npcArray.get(i);
            if (!element.isJsonObject()) {
                throw new IOException("npcs[" + i + "] must be an object");
            }

            // Parsing passes a null file. preserveLocalCommands reads the in-memory map, so it
            // reflects the last reload, not the current disk contents.
            NpcDefinition definition = preserveLocalCommands(parseDefinition(element.getAsJsonObject(), null));
            // A duplicate id rejects the whole draft, unlike reload, which skips the later file.
            if (!ids.add(definition.getId())) {
                throw new IOException("Duplicate NPC id '" + definition.getId() + "'");
            }
            validateInlineShopTemplates(definition, server);
            validated.add(definition);
        }

        // An empty npcs array is rejected, so a dashboard write never deletes every file and
        // leaves none.
        if (validated.isEmpty()) {
            throw new IOException("NPC draft must include at least one NPC");
        }
        return validated;
    }

    private static void validateInlineShopTemplates(NpcDefinition definition, MinecraftServer server) throws IOException {
        // With no server to check templates against, only the structural parsing already done
        // applies.
        if (server == null) {
            return;
        }
        for (NpcAbility ability : definition.getAbilities()) {
            // Only shops for which isInline() holds have their item templates checked; category
            // shops are skipped.
            if (ability instanceof NpcAbility.ShopAbility shop && shop.isInline()) {
                ShopService.validateEntryTemplates(shop.items(),
                        "NPC '" + definition.getId() + "' inline shop", server);
            }
        }
    }

    // Commands abilities from a dashboard draft are dropped; the ones already loaded from disk for
    // this NPC id are kept instead.
    private NpcDefinition preserveLocalCommands(NpcDefinition drafted) throws IOException {
        // Drafted abilities other than commands keep their draft order; the local commands lists
        // are appended after them.
        List<NpcAbility> abilities = new ArrayList<>();
        boolean droppedDraftedCommands = false;
        for (NpcAbility ability : drafted.getAbilities()) {
            if (ability instanceof NpcAbility.CommandsAbility) {
                droppedDraftedCommands = true;
                continue;
            }
            abilities.add(ability);
        }

        // The lookup uses the draft's id. If an NPC is renamed to a new id, it has no loaded entry
        // and so gets no commands.
        NpcDefinition existing = definitions.get(drafted.getId());
        List<NpcAbility.CommandsAbility> localCommands = existing == null ? List.of() : existing.getCommandsAbilities();
        abilities.addAll(localCommands);

        // Example: a draft "smith" with [shop, commands] while the loaded "smith" has two commands
        // lists gives [shop, commands1, commands2] and logs that two lists were kept.
        if (droppedDraftedCommands) {
            System.err.println("[MiguelEconomy] Ignored dashboard-supplied 'commands' ability on NPC '"
                    + drafted.getId() + "'; "
                    + (localCommands.isEmpty()
                        ? "this NPC now has no commands."
                        : "kept the " + localCommands.size() + " command list(s) already on this server.")
                    + " NPC commands run as the server console and can only be edited directly in "
                    + "config/migueleconomymax/npcs/" + drafted.getId() + ".json.");
        }

        // parseDefinition already requires at least one ability, so this only triggers when every
        // drafted ability was commands and none exist locally.
        if (abilities.isEmpty()) {
            throw new IOException("NPC '" + drafted.getId() + "' would have no abilities left. A "
                    + "'commands'-only NPC cannot be created from the dashboard - add it in "
                    + "config/migueleconomymax/npcs/ on the server instead.");
        }

        // Only the ability list differs from the draft; id, name, entity and name visibility are
        // taken unchanged.
        return new NpcDefinition(
                drafted.getId(),
                drafted.getName(),
                drafted.getEntityId(),
                drafted.isNameVisible(),
                abilities
        );
    }

    /**
     * Copies every current top-level NPC file into a timestamped folder. If there are no files, no
     * folder is created.
     */
    private void backupCurrentNpcFiles() throws IOException {
        List<Path> files = listNpcJsonFiles();
        if (files.isEmpty()) return;

        Path backupDir = npcsDir.resolve("backups").resolve(LocalDateTime.now().format(BACKUP_TIMESTAMP));
        Files.createDirectories(backupDir);

        for (Path file : files) {
            // With REPLACE_EXISTING, a second write in the same second reuses the folder and
            // overwrites the earlier copies.
            Files.copy(file, backupDir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private List<Path> listNpcJsonFiles() throws IOException {
        // A missing folder yields an empty list instead of a NoSuchFileException from Files.list.
        if (!Files.exists(npcsDir)) return List.of();

        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(npcsDir)) {
            // The regular-file check excludes the backups folder and any other directory whose
            // name ends in ".json".
            stream.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(files::add);
        }
        return files;
    }

    /**
     * The file is first moved with ATOMIC_MOVE so the target is swapped in one step. If the file
     * system does not support that, it falls back to a plain replacing move.
     */
    private static void moveReplace(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static NpcDefinition loadDefinition(Path file) throws IOException {
        // Files.readString decodes the file as UTF-8.
        String content = Files.readString(file);
        JsonObject root;
        try {
            // A root that is valid JSON but not an object, such as an array, fails in
            // getAsJsonObject and is reported as "Invalid JSON" too.
            root = JsonParser.parseString(content).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Invalid JSON: " + e.getMessage());
        }

        return parseDefinition(root, file);
    }

    /**
     * The file path is only passed on to ShopService.parseItemEntry; it is null for dashboard
     * input.
     */
    private static NpcDefinition parseDefinition(JsonObject root, Path file) throws IOException {
        String id = getRequiredString(root, "id");
        // Allows 1 to 64 characters from lowercase letters, digits, '_', '.' and '-'. For example,
        // "smith_01" passes and "Smith" fails.
        if (!id.matches("[a-z0-9_.-]{1,64}")) {
            throw new IOException("'id' must use lowercase letters, numbers, underscore, dot, or dash");
        }

        String name = getRequiredString(root, "name");
        String entityId = getOptionalString(root, "entity", DEFAULT_ENTITY);
        boolean nameVisible = getOptionalBoolean(root, "nameVisible", true);
        // The entity is checked before abilities, so an unknown entity is reported even when the
        // abilities are also invalid.
        validateEntityId(entityId, "entity");

        if (!root.has("abilities") || !root.get("abilities").isJsonArray()) {
            throw new IOException("'abilities' must be an array");
        }

        JsonArray abilityArray = root.getAsJsonArray("abilities");
        // An empty abilities array is rejected here. Abilities of unknown type fail inside
        // parseAbility.
        if (abilityArray.size() == 0) {
            throw new IOException("NPC '" + id + "' must define at least one ability");
        }

        List<NpcAbility> abilities = new ArrayList<>();
        for (int i = 0; i < abilityArray.size(); i++) {
            JsonElement element = abilityArray.get(i);
            if (!element.isJsonObject()) {
                throw new IOException("abilities[" + i + "] must be a JSON object");
            }

            abilities.add(parseAbility(element.getAsJsonObject(), i, file));
        }

        return new NpcDefinition(id, name, entityId, nameVisible, abilities);
    }

    private static NpcAbility parseAbility(JsonObject obj, int index, Path file) throws IOException {
        String context = "abilities[" + index + "]";
        String type = getRequiredString(obj, "type");

        // The match is exact and case-sensitive, so "Shop" falls to the unknown-type error.
        return switch (type) {
            case "shop" -> parseShopAbility(obj, index, file, context);
            // Banker, market and orders abilities read no fields; any other keys on them are
            // ignored.
            case "banker" -> new NpcAbility.BankerAbility();
            case "market" -> new NpcAbility.MarketAbility();
            case "orders" -> new NpcAbility.OrdersAbility();
            case "dialogue" -> parseDialogueAbility(obj, context);
            case "commands" -> parseCommandsAbility(obj, context);
            default -> throw new IOException(context + " has unknown type '" + type + "'");
        };
    }

    private static NpcAbility.ShopAbility parseShopAbility(JsonObject obj, int index, Path file, String context) throws IOException {
        // JSON null counts as absent. For example, {"category":"tools","items":null} is a category
        // shop.
        boolean hasCategory = obj.has("category") && !obj.get("category").isJsonNull();
        boolean hasItems = obj.has("items") && !obj.get("items").isJsonNull();
        // Having both fields, or neither, fails. A shop refers either to a category or to its own
        // item list.
        if (hasCategory == hasItems) {
            throw new IOException(context + " must define exactly one of 'category' or 'items'");
        }

        if (hasCategory) {
            String categoryId = getRequiredString(obj, "category");
            // A category shop has no shop name and an empty item list.
            return new NpcAbility.ShopAbility(categoryId, null, List.of());
        }

        // shopName is read only for inline shops and defaults to "Shop".
        String shopName = getOptionalString(obj, "shopName", "Shop");

        if (!obj.get("items").isJsonArray()) {
            throw new IOException(context + " field 'items' must be an array");
        }

        JsonArray itemArray = obj.getAsJsonArray("items");
        if (itemArray.size() == 0) {
            throw new IOException(context + " must include at least one item");
        }

        List<ShopEntry> items = new ArrayList<>();
        Set<String> seenEntryKeys = new HashSet<>();
        for (int i = 0; i < itemArray.size(); i++) {
            JsonElement element = itemArray.get(i);
            if (!element.isJsonObject()) {
                throw new IOException(context + " items[" + i + "] must be a JSON object");
            }

            ShopEntry entry = ShopService.parseItemEntry(element.getAsJsonObject(), i, file);
            // Inline items must have fixed prices; any entry where isDynamic() holds rejects the
            // ability.
            if (entry.isDynamic()) {
                throw new IOException(context + " inline shop items cannot use dynamic pricing");
            }
            // Entry keys must be unique within one inline shop. A repeated effectiveEntryKey
            // rejects the ability.
            if (!seenEntryKeys.add(entry.effectiveEntryKey())) {
                throw new IOException(context + " contains duplicate entry key '" + entry.effectiveEntryKey() + "'");
            }
            items.add(entry);
        }

        return new NpcAbility.ShopAbility(null, shopName, items);
    }

    private static NpcAbility.DialogueAbility parseDialogueAbility(JsonObject obj, String context) throws IOException {
        if (!obj.has("lines") || !obj.get("lines").isJsonArray()) {
            throw new IOException(context + " field 'lines' must be an array");
        }

        JsonArray lineArray = obj.getAsJsonArray("lines");
        if (lineArray.size() == 0) {
            throw new IOException(context + " must include at least one line");
        }

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < lineArray.size(); i++) {
            JsonElement element = lineArray.get(i);
            // Non-string elements such as numbers or booleans are rejected, not converted to text.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IOException(context + " lines[" + i + "] must be a string");
            }
            lines.add(element.getAsString());
        }

        // A missing or null delayTicks gives 0; negative values are rejected, so the stored delay
        // is at least 0.
        int delayTicks = getOptionalInt(obj, "delayTicks", 0);
        if (delayTicks < 0) {
            throw new IOException(context + " field 'delayTicks' cannot be negative");
        }

        return new NpcAbility.DialogueAbility(lines, delayTicks);
    }

    private static NpcAbility.CommandsAbility parseCommandsAbility(JsonObject obj, String context) throws IOException {
        if (!obj.has("commands") || !obj.get("commands").isJsonArray()) {
            throw new IOException(context + " field 'commands' must be an array");
        }

        JsonArray commandArray = obj.getAsJsonArray("commands");
        if (commandArray.size() == 0) {
            throw new IOException(context + " must include at least one command");
        }

        List<String> commands = new ArrayList<>();
        for (int i = 0; i < commandArray.size(); i++) {
            JsonElement element = commandArray.get(i);
            // As with dialogue lines, each command must be a JSON string. An empty list is already
            // rejected above.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new IOException(context + " commands[" + i + "] must be a string");
            }
            commands.add(element.getAsString());
        }

        return new NpcAbility.CommandsAbility(commands);
    }

    /**
     * Parses the id with RegistryCompat.parse, then requires hasEntityType to accept it. A
     * well-formed but unregistered id gets the "Unknown entity" message; anything parse throws
     * becomes "Invalid entity id".
     */
    private static void validateEntityId(String id, String field) throws IOException {
        try {
            net.minecraft.class_2960 rl = RegistryCompat.parse(id);
            if (!RegistryCompat.hasEntityType(rl)) {
                throw new IOException("Unknown entity '" + id + "' in field '" + field + "'");
            }
        } catch (Exception e) {
            // The "Unknown entity" IOException is thrown inside the try, so it is rethrown here
            // rather than being replaced by the generic message.
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("Invalid entity id '" + id + "' in field '" + field + "'");
        }
    }

    private static String getRequiredString(JsonObject obj, String key) throws IOException {
        // JSON null counts as missing, so {"name":null} fails with "Missing 'name' field".
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        // Numbers and booleans are rejected, not converted, so {"id":5} fails.
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IOException("'" + key + "' must be a string");
        }
        return el.getAsString();
    }

    private static String getOptionalString(JsonObject obj, String key, String defaultValue) throws IOException {
        // Absent and JSON null both yield the default. A present value of the wrong type throws
        // instead of falling back.
        if (!obj.has(key) || obj.get(key).isJsonNull()) return defaultValue;
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IOException("'" + key + "' must be a string");
        }
        return el.getAsString();
    }

    private static boolean getOptionalBoolean(JsonObject obj, String key, boolean defaultValue) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return defaultValue;
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("'" + key + "' must be a boolean");
        }
        return el.getAsBoolean();
    }

    private static int getOptionalInt(JsonObject obj, String key, int defaultValue) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return defaultValue;
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        // The value is read with getAsInt. Only the type is checked here; callers check the range.
        return el.getAsInt();
    }

    /**
     * Walks every loaded definition and passes each inline shop's items to
     * ShopService.resolveEntryTemplates. It works on the current map, so it acts on what the last
     * reload loaded.
     */
    public void resolveShopTemplates(MinecraftServer server) {
        for (NpcDefinition definition : definitions.values()) {
            for (NpcAbility ability : definition.getAbilities()) {
                if (ability instanceof NpcAbility.ShopAbility shop && shop.isInline()) {
                    ShopService.resolveEntryTemplates(
                            shop.items(),
                            "NPC '" + definition.getId() + "' inline shop",
                            server
                    );
                }
            }
        }
    }

    public List<NpcDefinition> getDefinitions() {
        // Returns an unmodifiable snapshot in load order; later reloads do not change a list
        // already returned.
        return List.copyOf(definitions.values());
    }

    public NpcDefinition getDefinition(String id) {
        // Returns null when no NPC with that id was loaded.
        return definitions.get(id);
    }

    public boolean hasDefinitions() {
        return !definitions.isEmpty();
    }
}
