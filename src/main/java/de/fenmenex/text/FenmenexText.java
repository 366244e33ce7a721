/*
 * Places block-letter text in the world as rows of frozen NPC entities, one entity per supported
 * character, each given an appearance named after its character and color, and keeps a JSON record
 * per player. The /gholo command and its subcommands parse input, check operator status and config
 * limits, then call spawnTextEntities, despawnTextEntities or realignText, and finally
 * savePlayerData. setup loads the config, then every player file, then resolves the reflective
 * fields, and only then registers the commands; shutdown writes every player's list back.
 * playerTexts is the shared state, mapping owner UUID to that player's TextData records, and the
 * entity UUIDs stored on each record are how despawning finds the letters again.
 */
package de.fenmenex.text;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;

import it.unimi.dsi.fastutil.Pair;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Holds the config values and the player records that the nested command classes read and change
 * through their plugin reference.
 */
public class FenmenexText extends JavaPlugin {

    /**
     * Used both as the raycast range in the set command and, cast to int, in its error message.
     */
    private static final double MAX_RAYCAST_DISTANCE = 20.0;
    /**
     * Horizontal distance between letter slots, multiplied by scale^0.75; at scale 2 that is 0.85
     * * 1.68 ≈ 1.43 blocks.
     */
    private static final double CHAR_SPACING = 0.85;
    /**
     * Vertical step between lines, scaled the same way; at scale 2 each line sits about 0.75 *
     * 1.68 ≈ 1.26 blocks below the previous one.
     */
    private static final double LINE_SPACING = 0.75;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved to a role index through NPCPlugin the first time text is spawned.
     */
    private static final String NPC_ROLE_NAME = "FenmenexText_Char";

    /**
     * Maps an uppercase character to the token used in appearance names: letters and digits map to
     * themselves and the listed punctuation to words. Any other character has no entry, so
     * spawning skips it while still leaving its slot empty.
     */
    private static final Map<Character, String> CHAR_IDS = new HashMap<>();
    static {
        for (char c = 'A'; c <= 'Z'; c++) CHAR_IDS.put(c, String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) CHAR_IDS.put(c, String.valueOf(c));
        CHAR_IDS.put('!', "Exclamation");
        CHAR_IDS.put('?', "Question");
        CHAR_IDS.put('.', "Period");
        CHAR_IDS.put(',', "Comma");
        CHAR_IDS.put(':', "Colon");
        CHAR_IDS.put('-', "Dash");
        CHAR_IDS.put('_', "Underscore");
        CHAR_IDS.put('+', "Plus");
        CHAR_IDS.put('#', "Hash");
        CHAR_IDS.put('&', "Ampersand");
        CHAR_IDS.put('@', "At");
        CHAR_IDS.put('(', "LeftParen");
        CHAR_IDS.put(')', "RightParen");
    }

    /**
     * These five values are defaults that loadConfig overwrites key by key; they are written to
     * disk only when no config file exists yet.
     */
    boolean allowNonOps = false;
    int maxCharactersNonOps = 50;
    int maxTextsPerPlayer = 10;
    String defaultColor = "White";
    double defaultScale = 1.0;

    /**
     * Owner UUID to that owner's records. The lists are plain ArrayLists that the commands add to,
     * remove from and clear, and the TextData objects inside are changed in place by spawning and
     * realigning.
     */
    final ConcurrentHashMap<UUID, List<TextData>> playerTexts = new ConcurrentHashMap<>();

    /**
     * Insertion-ordered so the set command tests the colors in this order; matching against input
     * is case-insensitive and stores the spelling shown here.
     */
    private static final Set<String> VALID_COLORS = new LinkedHashSet<>(Arrays.asList(
        "White", "Black", "Red", "Blue", "Green", "Yellow", "Orange", "Purple", "Cyan", "Pink"
    ));

    /**
     * -1 means the role index has not been resolved; spawnTextEntities looks it up again on each
     * call until it gets a non-negative index, then keeps it.
     */
    private int npcRoleIndex = -1;

    /**
     * Reflective handles found in initReflection; any of them may stay null, and every use checks
     * for that before touching it.
     */
    private Field modelField;
    private Field scaleField;
    private Field networkOutdatedField;
    private Field applySeparationField;

    public FenmenexText(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Order matters: records must be loaded before commands can reach them, and the reflective
        // fields must be resolved before the first spawn tries to scale or freeze letters.
        loadConfig();
        loadAllPlayerData();
        initReflection();
        getCommandRegistry().registerCommand(new GTextCommand(this));
    }

    @Override
    protected void shutdown() {
        // Lists that are empty at shutdown have their files deleted by savePlayerData rather than
        // written.
        saveAllPlayerData();
    }

    /**
     * Takes the first ModelComponent field whose type is named Model and that type's scale field,
     * then any ModelComponent field whose name contains networkOutdated, then BuilderRole's
     * applySeparation field. An exception stops the remaining lookups, but fields already assigned
     * keep their values.
     */
    private void initReflection() {
        try {
            for (Field f : ModelComponent.class.getDeclaredFields()) {
                if (f.getType().getSimpleName().equals("Model")) {
                    f.setAccessible(true);
                    modelField = f;
                    for (Field mf : f.getType().getDeclaredFields()) {
                        if (mf.getName().equals("scale")) {
                            mf.setAccessible(true);
                            scaleField = mf;
                            break;
                        }
                    }
                    break;
                }
            }

            for (Field f : ModelComponent.class.getDeclaredFields()) {
                if (f.getName().contains("isNetworkOutdated") || f.getName().contains("networkOutdated")) {
                    f.setAccessible(true);
                    networkOutdatedField = f;
                    break;
                }
            }

            Class<?> builderRoleClass = Class.forName("com.hypixel.hytale.server.npc.role.builders.BuilderRole");
            applySeparationField = builderRoleClass.getDeclaredField("applySeparation");
            applySeparationField.setAccessible(true);

        } catch (Exception e) {
        }
    }

    /**
     * Writes the new scale into the Model object held by the component, marks the component as
     * network-outdated when that field was found, and puts the component back into the store. It
     * returns without change when the component or either scale field is missing.
     */
    private void setModelScale(Store<EntityStore> store, Ref<EntityStore> ref, float newScale) {
        try {
            ModelComponent mc = store.getComponent(ref, ModelComponent.getComponentType());
            if (mc == null || modelField == null || scaleField == null) return;

            Object model = modelField.get(mc);
            scaleField.set(model, newScale);

            if (networkOutdatedField != null) {
                networkOutdatedField.setBoolean(mc, true);
            }

            store.putComponent(ref, ModelComponent.getComponentType(), mc);

        } catch (Exception e) {
        }
    }

    /**
     * Walks from the object's runtime class up through its superclasses, stopping before Object,
     * and sets the first declared field with this name. If no class declares it, or the field
     * cannot take a double, nothing changes.
     */
    private static void setFieldDouble(Object obj, String fieldName, double value) {
        try {
            Class<?> clazz = obj.getClass();
            while (clazz != null && clazz != Object.class) {
                try {
                    Field f = clazz.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    f.setDouble(obj, value);
                    return;
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Zeroes the speed, gravity, fall speed and acceleration values of the active motion
     * controller so a letter stays where it was spawned. It then reads the applySeparation object
     * from the role and sets that object's boolean value field to false; any failure ends the
     * method quietly.
     */
    private void freezeNpc(NPCEntity npc) {
        try {
            MotionController controller = npc.getRole().getActiveMotionController();
            if (controller != null) {
                setFieldDouble(controller, "maxHorizontalSpeed", 0);
                setFieldDouble(controller, "minWalkSpeed", 0);
                setFieldDouble(controller, "maxWalkSpeed", 0);
                setFieldDouble(controller, "gravity", 0);
                setFieldDouble(controller, "maxFallSpeed", 0);
                setFieldDouble(controller, "acceleration", 0);
            }
            if (applySeparationField != null) {
                Object parameterValue = applySeparationField.get(npc.getRole());
                if (parameterValue != null) {
                    Field valueField = parameterValue.getClass().getDeclaredField("value");
                    valueField.setAccessible(true);
                    valueField.setBoolean(parameterValue, false);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Holding the wildcard permission "*" is what this plugin counts as being an operator.
     */
    static boolean isOp(PlayerRef playerRef) {
        return PermissionsModule.get().hasPermission(playerRef.getUuid(), "*");
    }

    /**
     * Case-insensitive; returns null for characters outside CHAR_IDS. 'a' with "Red" gives
     * "FenmenexText_A_Red", and '?' with "Blue" gives "FenmenexText_Question_Blue".
     */
    private String getAppearanceName(char c, String color) {
        String charId = CHAR_IDS.get(Character.toUpperCase(c));
        if (charId == null) return null;
        return "FenmenexText_" + charId + "_" + color;
    }

    /**
     * Scans every record of every player and returns the highest id plus one, so ids are unique
     * across players; with no records it returns 1. With ids 3 and 7 it returns 8, and once 7 is
     * removed the next id is 4.
     */
    int getNextId() {
        int max = 0;
        for (List<TextData> texts : playerTexts.values()) {
            for (TextData td : texts) {
                if (td.id > max) max = td.id;
            }
        }
        return max + 1;
    }

    /**
     * Returns atan2(dx, dz) + π in radians. From (0, 0) toward (0, 5) that is 0 + π = π; toward
     * (5, 0) it is π/2 + π ≈ 4.71.
     */
    private static float calculateFacingYaw(double fromX, double fromZ, double toX, double toZ) {
        double deltaX = toX - fromX;
        double deltaZ = toZ - fromZ;
        return (float) (Math.atan2(deltaX, deltaZ) + Math.PI);
    }

    /**
     * The path is relative to the server's working directory, and the directory is created on
     * every call if it is absent.
     */
    private File getConfigFile() {
        File dir = new File("plugins/FenmenexHolo");
        dir.mkdirs();
        return new File(dir, "config.json");
    }

    /**
     * A missing file is created from the current values. An empty file parses to null and leaves
     * every value as it was, and each key is applied only if present, so a reload changes nothing
     * for keys that are absent.
     */
    private void loadConfig() {
        File file = getConfigFile();
        if (!file.exists()) {
            saveConfig();
            return;
        }
        try (Reader reader = new FileReader(file)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            if (json == null) return;
            if (json.has("allowNonOps")) allowNonOps = json.get("allowNonOps").getAsBoolean();
            if (json.has("maxCharactersNonOps")) maxCharactersNonOps = json.get("maxCharactersNonOps").getAsInt();
            if (json.has("maxTextsPerPlayer")) maxTextsPerPlayer = json.get("maxTextsPerPlayer").getAsInt();
            if (json.has("defaultColor")) defaultColor = json.get("defaultColor").getAsString();
            if (json.has("defaultScale")) defaultScale = json.get("defaultScale").getAsDouble();
        } catch (Exception e) {
        }
    }

    /**
     * The _colors entry lists the accepted colors for whoever edits the file; loadConfig never
     * reads it back.
     */
    private void saveConfig() {
        File file = getConfigFile();
        try (Writer writer = new FileWriter(file)) {
            JsonObject json = new JsonObject();
            json.addProperty("allowNonOps", allowNonOps);
            json.addProperty("maxCharactersNonOps", maxCharactersNonOps);
            json.addProperty("maxTextsPerPlayer", maxTextsPerPlayer);
            json.addProperty("defaultColor", defaultColor);
            json.addProperty("defaultScale", defaultScale);
            json.addProperty("_colors", "White, Black, Red, Blue, Green, Yellow, Orange, Purple, Cyan, Pink");
            GSON.toJson(json, writer);
        } catch (Exception e) {
        }
    }

    /**
     * One file per player, named by the player's UUID, in a data folder under the config
     * directory.
     */
    private File getPlayerFile(UUID playerId) {
        File dir = new File("plugins/FenmenexHolo/data");
        dir.mkdirs();
        return new File(dir, playerId.toString() + ".json");
    }

    /**
     * Clears the map first, so it replaces rather than merges. Each .json file name, with ".json"
     * removed, must parse as a UUID or the file is skipped, and players whose file gives an empty
     * list get no map entry.
     */
    private void loadAllPlayerData() {
        playerTexts.clear();
        File dir = new File("plugins/FenmenexHolo/data");
        if (!dir.exists()) return;
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) return;
        for (File file : files) {
            try {
                String fileName = file.getName().replace(".json", "");
                UUID playerId = UUID.fromString(fileName);
                List<TextData> texts = loadPlayerData(playerId);
                if (!texts.isEmpty()) playerTexts.put(playerId, texts);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any read or parse error gives an empty list. A null entityUuids is replaced so later code
     * can call isEmpty, add and clear on it, and the result is a fresh ArrayList because the
     * commands change these lists in place.
     */
    private List<TextData> loadPlayerData(UUID playerId) {
        File file = getPlayerFile(playerId);
        if (!file.exists()) return new ArrayList<>();
        try (Reader reader = new FileReader(file)) {
            Type type = new TypeToken<List<TextData>>(){}.getType();
            List<TextData> data = GSON.fromJson(reader, type);
            if (data == null) return new ArrayList<>();
            for (TextData td : data) {
                if (td.entityUuids == null) td.entityUuids = new ArrayList<>();
            }
            return new ArrayList<>(data);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * A missing or empty list deletes the file, so removing a player's last text also removes
     * their file; otherwise the whole list is rewritten.
     */
    void savePlayerData(UUID playerId) {
        List<TextData> texts = playerTexts.get(playerId);
        File file = getPlayerFile(playerId);
        if (texts == null || texts.isEmpty()) {
            file.delete();
            return;
        }
        try (Writer writer = new FileWriter(file)) {
            GSON.toJson(texts, writer);
        } catch (Exception e) {
        }
    }

    private void saveAllPlayerData() {
        for (UUID playerId : playerTexts.keySet()) {
            savePlayerData(playerId);
        }
    }

    /**
     * Returns null on success or an error message. It replaces entityUuids with a new list without
     * removing earlier letters, so callers despawn first when a text already has entities.
     */
    String spawnTextEntities(TextData text, Store<EntityStore> store) {
        if (npcRoleIndex < 0) {
            npcRoleIndex = NPCPlugin.get().getIndex(NPC_ROLE_NAME);
        }
        if (npcRoleIndex < 0) return "NPC role " + NPC_ROLE_NAME + " not found!";

        // Each '|' starts a new line. Lines are trimmed and empty ones skipped, but their index
        // still counts, so "A||B" leaves a blank line's gap between A and B.
        String[] lines = text.text.split("\\|");
        text.entityUuids = new ArrayList<>();

        // Direction in which letters run along a line. With yaw π, from a player standing on the
        // +z side, this is (1, 0), so the letters advance toward +x.
        double charDirX = -Math.cos(text.yaw);
        double charDirZ = Math.sin(text.yaw);

        try {
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                String line = lines[lineIndex].trim();
                if (line.isEmpty()) continue;

                // Lines stack downward from the record's y; at scale 1 the third line (index 2)
                // sits 1.5 blocks below the first.
                double lineY = text.y - (lineIndex * LINE_SPACING * Math.pow(text.scale, 0.75));

                // The index counts spaces and skipped characters, so they leave gaps: in "HI YO"
                // at scale 1 the Y is at slot 3, 2.55 blocks from the origin.
                for (int i = 0; i < line.length(); i++) {
                    char c = Character.toUpperCase(line.charAt(i));
                    if (c == ' ') continue;

                    String appearanceName = getAppearanceName(c, text.color);
                    if (appearanceName == null) continue;

                    double charOffset = i * CHAR_SPACING * Math.pow(text.scale, 0.75);
                    double spawnX = text.x + charDirX * charOffset;
                    double spawnZ = text.z + charDirZ * charOffset;

                    Vector3d spawnPos = new Vector3d(spawnX, lineY, spawnZ);
                    Rotation3f spawnRot = new Rotation3f(0, text.yaw, 0);

                    // The appearance is applied in the spawn callback so the entity is created
                    // with its letter model; appearanceName is captured per iteration.
                    Pair<Ref<EntityStore>, NPCEntity> result = NPCPlugin.get().spawnEntity(
                        store, npcRoleIndex, spawnPos, spawnRot, null,
                        (npc, ref, s) -> {
                            try { NPCEntity.setAppearance(ref, appearanceName, s); } catch (Exception e) {}
                        }
                    );

                    // A null result drops that letter without an error. Only letters that have a
                    // UUIDComponent are recorded, and only recorded letters can be found and
                    // removed later.
                    if (result != null) {
                        Ref<EntityStore> ref = result.first();
                        NPCEntity npc = result.second();

                        // Each spawned letter is frozen, made invulnerable and then scaled to the
                        // record's size.
                        freezeNpc(npc);
                        try { store.ensureAndGetComponent(ref, Invulnerable.getComponentType()); } catch (Exception e) {}
                        setModelScale(store, ref, (float) text.scale);

                        UUIDComponent uuidComp = store.getComponent(ref, UUIDComponent.getComponentType());
                        if (uuidComp != null) {
                            text.entityUuids.add(uuidComp.getUuid());
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return "Exception: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /**
     * Does nothing if no letters are recorded or the world is not loaded.
     */
    void despawnTextEntities(TextData text) {
        if (text.entityUuids == null || text.entityUuids.isEmpty()) return;
        World world = Universe.get().getWorld(text.worldName);
        if (world == null) return;

        // The list is copied and cleared at once, so the record is empty right away while the
        // actual removal runs later on the world's thread; stale or already removed references are
        // skipped.
        List<UUID> uuidsToRemove = new ArrayList<>(text.entityUuids);
        text.entityUuids.clear();

        world.execute(() -> {
            for (UUID uuid : uuidsToRemove) {
                try {
                    Ref<EntityStore> ref = world.getEntityRef(uuid);
                    if (ref != null && ref.isValid()) {
                        ref.getStore().removeEntity(ref, RemoveReason.REMOVE);
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Queues removal of the old letters, points the yaw from the text toward the player's
     * horizontal position, and 200 ms later respawns on the world's thread using that world's own
     * entity store. The record's position is unchanged; only its facing changes.
     */
    void realignText(TextData text, double playerX, double playerZ, Store<EntityStore> store) {
        despawnTextEntities(text);
        text.yaw = calculateFacingYaw(text.x, text.z, playerX, playerZ);

        World world = Universe.get().getWorld(text.worldName);
        if (world == null) return;

        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            world.execute(() -> {
                try {
                    Store<EntityStore> worldStore = world.getEntityStore().getStore();
                    spawnTextEntities(text, worldStore);
                } catch (Exception e) {}
            });
        }, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Serialized by Gson as one element of a player's file. text keeps the '|' line breaks, yaw is
     * in radians, createdAt is milliseconds since the epoch, and entityUuids holds the UUIDs of
     * the letters currently spawned for the record.
     */
    public static class TextData {
        public int id;
        public String text;
        public String color;
        public double scale;
        public String worldName;
        public double x;
        public double y;
        public double z;
        public float yaw;
        public long createdAt;
        public List<UUID> entityUuids = new ArrayList<>();
    }

    /**
     * Root /gholo command; run with no subcommand it prints the usage summary.
     */
    public static class GTextCommand extends CommandBase {
        private final FenmenexText plugin;

        public GTextCommand(FenmenexText plugin) {
            super("gholo", "3D Hologram text management");
            // Any player may invoke it; operator and config checks are made inside the individual
            // subcommands.
            this.requireNoPermission();
            this.plugin = plugin;
            this.addSubCommand(new GTextSetCommand(plugin));
            this.addSubCommand(new GTextRemoveCommand(plugin));
            this.addSubCommand(new GTextRealignCommand(plugin));
            this.addSubCommand(new GTextListCommand(plugin));
            this.addSubCommand(new GTextReloadCommand(plugin));
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            ctx.sendMessage(Message.raw("=== FenmenexHolo v3.0.0 ==="));
            ctx.sendMessage(Message.raw("/gholo set <color> [size] <text> - Create text on targeted surface"));
            ctx.sendMessage(Message.raw("/gholo remove <id|all|nearest> - Remove text(s)"));
            ctx.sendMessage(Message.raw("/gholo realign <id|all> - Realign to face you"));
            ctx.sendMessage(Message.raw("/gholo list - List your texts"));
            ctx.sendMessage(Message.raw("/gholo reload - Reload config (OP)"));
            ctx.sendMessage(Message.raw("Colors: White Black Red Blue Green Yellow Orange Purple Cyan Pink"));
            ctx.sendMessage(Message.raw("Use | in text for line breaks. Size: 0.3-3.0"));
        }
    }

    // ========== Subcommands ==========

    public static class GTextSetCommand extends AbstractPlayerCommand {
        /**
         * Parses "[color] [size] text", checks limits, places the text one block out from the
         * targeted block toward the player, spawns it and saves.
         */
        private final FenmenexText plugin;
        private final RequiredArg<String> textArg;

        public GTextSetCommand(FenmenexText plugin) {
            super("set", "Create text on targeted surface");
            this.requireNoPermission();
            this.plugin = plugin;
            // Greedy, so color, size and text all arrive as one string and are split below.
            this.textArg = this.withRequiredArg("text", "Color then text, e.g.: Red Hello World", ArgTypes.GREEDY_STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

            // Non-operators may create texts only when allowNonOps is set in the config.
            if (!plugin.allowNonOps && !isOp(playerRef)) {
                ctx.sendMessage(Message.raw("Only operators can create texts!"));
                return;
            }

            String raw = textArg.get(ctx);
            String color = plugin.defaultColor;
            double scale = plugin.defaultScale;
            String text = raw;

            // 1. Parse color prefix
            String[] parts = raw.split("\\s+", 2);
            // A color word is taken only when more input follows it, so "Red" alone becomes the
            // text in the default color. "red 2 Hi|There" yields color Red and leaves "2
            // Hi|There".
            if (parts.length >= 2) {
                for (String c : VALID_COLORS) {
                    if (c.equalsIgnoreCase(parts[0])) {
                        color = c;
                        text = parts[1];
                        break;
                    }
                }
            }

            // 2. Parse optional scale parameter (0.3 - 3.0)
            String[] scaleParts = text.split("\\s+", 2);
            // A leading number from 0.3 to 3.0 followed by more text becomes the scale; "5 Hi"
            // keeps 5 as part of the text. Because color is checked first, "2 red Hi" gives scale
            // 2, the default color and text "red Hi".
            if (scaleParts.length >= 2) {
                try {
                    double parsedScale = Double.parseDouble(scaleParts[0]);
                    if (parsedScale >= 0.3 && parsedScale <= 3.0) {
                        scale = parsedScale;
                        text = scaleParts[1];
                    }
                } catch (NumberFormatException ignored) {}
            }

            boolean isOp = isOp(playerRef);
            // The length limit counts every character except '|', spaces included.
            String textOnly = text.replace("|", "");

            if (!isOp && textOnly.length() > plugin.maxCharactersNonOps) {
                ctx.sendMessage(Message.raw("Text too long! Max " + plugin.maxCharactersNonOps + " chars."));
                return;
            }

            // getOrDefault avoids adding an empty list to the map for a request that is rejected.
            List<TextData> existing = plugin.playerTexts.getOrDefault(playerRef.getUuid(), new ArrayList<>());
            if (!isOp && existing.size() >= plugin.maxTextsPerPlayer) {
                ctx.sendMessage(Message.raw("Maximum " + plugin.maxTextsPerPlayer + " texts reached!"));
                return;
            }

            Vector3i targetBlock = TargetUtil.getTargetBlock(ref, MAX_RAYCAST_DISTANCE, store);
            if (targetBlock == null) {
                ctx.sendMessage(Message.raw("Look at a surface! (max " + (int) MAX_RAYCAST_DISTANCE + " blocks)"));
                return;
            }

            TransformComponent playerTransform = store.getComponent(ref, TransformComponent.getComponentType());
            if (playerTransform == null) {
                ctx.sendMessage(Message.raw("Could not get position!"));
                return;
            }

            Vector3d playerPos = playerTransform.getPosition();

            // The text is placed one block from the block's center, horizontally toward the
            // player, at the block's mid height. For block (10, 64, 10) and a player at (10.5, 65,
            // 15.5) the normal is (0, 1), giving (10.5, 64.5, 11.5) with yaw π.
            double surfaceX = targetBlock.x() + 0.5;
            double surfaceZ = targetBlock.z() + 0.5;
            double toPlayerX = playerPos.x() - surfaceX;
            double toPlayerZ = playerPos.z() - surfaceZ;
            double horizontalDist = Math.sqrt(toPlayerX * toPlayerX + toPlayerZ * toPlayerZ);

            double normalX = 0, normalZ = 0;
            // When the player is almost straight above the block center, the normal stays zero and
            // the text sits at the center.
            if (horizontalDist > 0.01) {
                normalX = toPlayerX / horizontalDist;
                normalZ = toPlayerZ / horizontalDist;
            }

            TextData holoText = new TextData();
            holoText.id = plugin.getNextId();
            holoText.text = text;
            holoText.color = color;
            holoText.scale = scale;
            holoText.worldName = world.getName();
            holoText.x = surfaceX + normalX;
            holoText.y = targetBlock.y() + 0.5;
            holoText.z = surfaceZ + normalZ;
            holoText.yaw = calculateFacingYaw(holoText.x, holoText.z, playerPos.x(), playerPos.z());
            holoText.createdAt = System.currentTimeMillis();

            // The text is added before spawning and removed again, with any letters already
            // spawned, on failure; the file is saved only after success.
            List<TextData> playerList = plugin.playerTexts.computeIfAbsent(playerRef.getUuid(), k -> new ArrayList<>());
            playerList.add(holoText);

            String error = plugin.spawnTextEntities(holoText, store);
            if (error != null) {
                plugin.despawnTextEntities(holoText);
                playerList.remove(holoText);
                ctx.sendMessage(Message.raw("Failed: " + error));
                return;
            }

            plugin.savePlayerData(playerRef.getUuid());
            // The size appears in the reply only when it differs from the configured default.
            String scaleInfo = scale != plugin.defaultScale ? ", size=" + String.format("%.1f", scale) : "";
            ctx.sendMessage(Message.raw("Text #" + holoText.id + " created: '" + text + "' (" + color + scaleInfo + ")"));
        }
    }

    /**
     * Removes one text by id, the nearest text in the player's world, or all texts; operators can
     * remove anyone's, others only their own.
     */
    public static class GTextRemoveCommand extends AbstractPlayerCommand {
        private final FenmenexText plugin;
        private final RequiredArg<String> targetArg;

        public GTextRemoveCommand(FenmenexText plugin) {
            super("remove", "Remove text(s)");
            this.requireNoPermission();
            this.plugin = plugin;
            this.targetArg = this.withRequiredArg("target", "Text ID or 'all'", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

            String target = targetArg.get(ctx);
            boolean isOp = isOp(playerRef);

            // For operators "all" clears every player's texts; for others it clears only their own
            // list.
            if (target.equalsIgnoreCase("all")) {
                if (isOp) {
                    int count = 0;
                    for (var entry : plugin.playerTexts.entrySet()) {
                        for (TextData t : entry.getValue()) {
                            plugin.despawnTextEntities(t);
                            count++;
                        }
                        // Each list is emptied before saving so savePlayerData deletes that
                        // player's file; the map itself is cleared afterward.
                        entry.getValue().clear();
                        plugin.savePlayerData(entry.getKey());
                    }
                    plugin.playerTexts.clear();
                    ctx.sendMessage(Message.raw("Deleted all " + count + " texts (admin)."));
                } else {
                    List<TextData> texts = plugin.playerTexts.get(playerRef.getUuid());
                    if (texts == null || texts.isEmpty()) {
                        ctx.sendMessage(Message.raw("You have no texts."));
                        return;
                    }
                    int count = texts.size();
                    for (TextData t : texts) plugin.despawnTextEntities(t);
                    texts.clear();
                    plugin.savePlayerData(playerRef.getUuid());
                    ctx.sendMessage(Message.raw("Deleted all " + count + " of your texts."));
                }
            } else if (target.equalsIgnoreCase("nearest")) {
                // Find the nearest text in this world; non-ops only consider their own texts
                TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
                if (tc == null) { ctx.sendMessage(Message.raw("Could not get position!")); return; }
                Vector3d pos = tc.getPosition();
                String worldName = world.getName();

                TextData nearest = null;
                UUID nearestOwner = null;
                double nearestDist = Double.MAX_VALUE;

                // Compares squared distances and considers only texts in this world; on a tie the
                // first one found is kept. The reply shows the square root truncated to whole
                // blocks.
                for (var entry : plugin.playerTexts.entrySet()) {
                    if (!isOp && !entry.getKey().equals(playerRef.getUuid())) continue;
                    for (TextData t : entry.getValue()) {
                        if (!t.worldName.equals(worldName)) continue;
                        double dx = t.x - pos.x(), dy = t.y - pos.y(), dz = t.z - pos.z();
                        double dist = dx*dx + dy*dy + dz*dz;
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = t;
                            nearestOwner = entry.getKey();
                        }
                    }
                }

                if (nearest == null) {
                    ctx.sendMessage(Message.raw("No texts found nearby."));
                    return;
                }

                plugin.despawnTextEntities(nearest);
                List<TextData> owned = plugin.playerTexts.get(nearestOwner);
                if (owned != null) owned.remove(nearest);
                plugin.savePlayerData(nearestOwner);
                ctx.sendMessage(Message.raw("Deleted nearest text #" + nearest.id + " ('"
                    + nearest.text.replace("|", " ") + "') at distance " + (int)Math.sqrt(nearestDist) + " blocks."));
            } else {
                try {
                    int id = Integer.parseInt(target);
                    TextData textToRemove = null;
                    UUID ownerId = null;
                    List<TextData> ownerList = null;

                    // Takes the first record with this id; getNextId gives each record its own id.
                    // Ownership is checked only after the record is found.
                    for (var entry : plugin.playerTexts.entrySet()) {
                        for (TextData t : entry.getValue()) {
                            if (t.id == id) {
                                textToRemove = t;
                                ownerId = entry.getKey();
                                ownerList = entry.getValue();
                                break;
                            }
                        }
                        if (textToRemove != null) break;
                    }

                    if (textToRemove == null) {
                        ctx.sendMessage(Message.raw("Text #" + id + " not found!"));
                        return;
                    }

                    if (!isOp && !ownerId.equals(playerRef.getUuid())) {
                        ctx.sendMessage(Message.raw("Text #" + id + " does not belong to you!"));
                        return;
                    }

                    plugin.despawnTextEntities(textToRemove);
                    // A list left empty stays in the map, and savePlayerData then deletes its
                    // file.
                    if (ownerList != null) ownerList.remove(textToRemove);
                    plugin.savePlayerData(ownerId);
                    ctx.sendMessage(Message.raw("Deleted text #" + id + "."));
                } catch (NumberFormatException e) {
                    ctx.sendMessage(Message.raw("Usage: /gholo remove <id|all|nearest>"));
                }
            }
        }
    }

    /**
     * Turns the player's own texts to face the player's current horizontal position and saves the
     * new yaw.
     */
    public static class GTextRealignCommand extends AbstractPlayerCommand {
        private final FenmenexText plugin;
        private final RequiredArg<String> targetArg;

        public GTextRealignCommand(FenmenexText plugin) {
            super("realign", "Realign text(s) to face you");
            this.requireNoPermission();
            this.plugin = plugin;
            this.targetArg = this.withRequiredArg("target", "Text ID or 'all'", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) { ctx.sendMessage(Message.raw("Could not get position!")); return; }
            Vector3d pos = tc.getPosition();

            String target = targetArg.get(ctx);
            if (target.equalsIgnoreCase("all")) {
                List<TextData> texts = plugin.playerTexts.get(playerRef.getUuid());
                if (texts == null || texts.isEmpty()) {
                    ctx.sendMessage(Message.raw("You have no texts."));
                    return;
                }
                int count = 0;
                for (TextData t : texts) {
                    // Only texts in the player's current world are realigned, because the player's
                    // position has meaning only there.
                    if (t.worldName.equals(world.getName())) {
                        plugin.realignText(t, pos.x(), pos.z(), store);
                        count++;
                    }
                }
                plugin.savePlayerData(playerRef.getUuid());
                ctx.sendMessage(Message.raw("Realigned " + count + " text(s) to face you."));
            } else {
                try {
                    int id = Integer.parseInt(target);
                    // Only the caller's own list is searched, even for operators, and the text is
                    // not filtered by world.
                    List<TextData> texts = plugin.playerTexts.get(playerRef.getUuid());
                    TextData textToRealign = null;
                    if (texts != null) {
                        for (TextData t : texts) {
                            if (t.id == id) { textToRealign = t; break; }
                        }
                    }
                    if (textToRealign == null) {
                        ctx.sendMessage(Message.raw("Text #" + id + " not found!"));
                        return;
                    }
                    plugin.realignText(textToRealign, pos.x(), pos.z(), store);
                    plugin.savePlayerData(playerRef.getUuid());
                    ctx.sendMessage(Message.raw("Realigned text #" + id + " to face you."));
                } catch (NumberFormatException e) {
                    ctx.sendMessage(Message.raw("Usage: /gholo realign <id|all>"));
                }
            }
        }
    }

    /**
     * Lists the caller's texts with a shortened preview, color, world and truncated coordinates.
     */
    public static class GTextListCommand extends AbstractPlayerCommand {
        private final FenmenexText plugin;

        public GTextListCommand(FenmenexText plugin) {
            super("list", "List your texts");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

            List<TextData> texts = plugin.playerTexts.get(playerRef.getUuid());
            if (texts == null || texts.isEmpty()) {
                ctx.sendMessage(Message.raw("You have no texts."));
                return;
            }

            ctx.sendMessage(Message.raw("=== Your Texts (" + texts.size() + "/" + plugin.maxTextsPerPlayer + ") ==="));
            for (TextData t : texts) {
                String preview = t.text.replace("|", " ");
                // Previews longer than 30 characters keep the first 27 and end in "...", 30
                // characters in all.
                if (preview.length() > 30) preview = preview.substring(0, 27) + "...";
                ctx.sendMessage(Message.raw("  #" + t.id + ": '" + preview + "' [" + t.color + "] - "
                    + t.worldName + " (" + (int) t.x + ", " + (int) t.y + ", " + (int) t.z + ")"));
            }
        }
    }

    /**
     * Operator-only; rereads the config file but leaves the loaded player records as they are.
     */
    public static class GTextReloadCommand extends AbstractPlayerCommand {
        private final FenmenexText plugin;

        public GTextReloadCommand(FenmenexText plugin) {
            super("reload", "Reload config (OP only)");
            this.requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!isOp(playerRef)) {
                ctx.sendMessage(Message.raw("Only operators can reload config!"));
                return;
            }
            plugin.loadConfig();
            ctx.sendMessage(Message.raw("FenmenexHolo config reloaded."));
        }
    }
}
