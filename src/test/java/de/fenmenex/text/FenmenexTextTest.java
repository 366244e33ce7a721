/*
 * Drives the plug-in end to end through HytaleServer's console. Each test feeds it lines, then
 * compares the printed replies, the letter entities and the files under plugins/FenmenexHolo
 * against exact strings. Each test instance starts its server lazily in run and keeps one output
 * buffer, which run clears before each batch of lines. The plugins directory outlives a test, so
 * cleanWorkingDirectory wipes it first. Tests that restart the server null the field, and the next
 * run then starts a fresh server that reads the files left behind.
 */
package de.fenmenex.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in as the server does: the console stand-in loads it from manifest.json and
 * players' lines go through its registered /gholo commands. Players stand at (0.5, 64, 10.5)
 * facing a wall across z = 0, so a text's anchor is (0.5, 65.5, 1.5), facing them (yaw 180).
 */
class FenmenexTextTest {
    /**
     * The tests count the files here and parse the first one as a JSON array of texts.
     */
    private static final Path DATA = Path.of("plugins/FenmenexHolo/data");
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private HytaleServer server;

    @BeforeEach
    void cleanWorkingDirectory() throws IOException {
        // On a fresh directory there is nothing to delete, and Files.walk would throw on a missing
        // root.
        if (!Files.exists(Path.of("plugins"))) return;
        try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
            // Reverse order puts every child before its parent, so each directory is already empty
            // when its own delete runs. A false return from File.delete is ignored.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Starts the server on first use, handles the lines and returns what they printed. */
    private List<String> run(String... lines) throws Exception {
        if (server == null) {
            // Autoflush makes each println reach the buffer at once.
            server = new HytaleServer(new PrintStream(output, true, StandardCharsets.UTF_8));
            server.start();
        }
        output.reset();
        for (String line : lines) server.handle(line);
        // When a batch prints nothing, the result is a list holding one empty string.
        return List.of(output.toString(StandardCharsets.UTF_8).split("\n"));
    }

    /** The letter entities once pending work has run: model, position, yaw and scale. */
    private List<String> letters() throws Exception {
        // Drops the "Entities:" count line and the player lines, and cuts each remaining line at
        // the model name so the random id prefix is gone.
        return run("entities").stream().filter(l -> l.contains("FenmenexText_"))
            .map(l -> l.substring(l.indexOf("FenmenexText_"))).collect(Collectors.toList());
    }

    private static void writeConfig(String json) throws IOException {
        // Writing the file before start or reload means the plug-in reads it instead of writing
        // its defaults. Keys left out keep their default or current values.
        Files.createDirectories(Path.of("plugins/FenmenexHolo"));
        Files.writeString(Path.of("plugins/FenmenexHolo/config.json"), json);
    }

    private static List<Path> dataFiles() throws IOException {
        // Returns an empty list when the plug-in has never created the directory.
        if (!Files.exists(DATA)) return List.of();
        try (Stream<Path> files = Files.list(DATA)) {
            return files.collect(Collectors.toList());
        }
    }

    @Test
    void startWritesDefaultConfigAndLoadsSavedTexts() throws Exception {
        run("op alice", "alice /gholo set Hi");
        // stop shuts the plug-in down. The fresh server started by the next run must load alice's
        // text back from disk.
        server.stop();
        server = null;

        JsonObject config = JsonParser.parseString(Files.readString(Path.of("plugins/FenmenexHolo/config.json")))
            .getAsJsonObject();
        assertFalse(config.get("allowNonOps").getAsBoolean());
        assertEquals(50, config.get("maxCharactersNonOps").getAsInt());
        assertEquals(10, config.get("maxTextsPerPlayer").getAsInt());
        assertEquals("White", config.get("defaultColor").getAsString());
        assertEquals(1.0, config.get("defaultScale").getAsDouble());
        // Index 1 skips the header. The anchor (0.5, 65.5, 1.5) is listed as the whole numbers (0,
        // 65, 1).
        assertEquals("[alice]   #1: 'Hi' [White] - default (0, 65, 1)", run("alice /gholo list").get(1));
    }

    @Test
    void helpListsTheSubcommands() throws Exception {
        List<String> help = run("bob /gholo");
        assertEquals("[bob] === FenmenexHolo v3.0.0 ===", help.get(0));
        assertEquals("[bob] /gholo reload - Reload config (OP)", help.get(5));
        // Eight lines in all: index 0 is the header and index 5 the reload entry.
        assertEquals(8, help.size());
    }

    @Test
    void setSpawnsOneFacingLetterPerCharacterAndSaves() throws Exception {
        assertEquals(List.of("[alice] Text #1 created: 'Hi|You' (Red, size=2.0)"),
            run("op alice", "alice /gholo set Red 2 Hi|You"));
        // At scale 2 each character advances 1.43 in x (0.50, then 1.93, then 3.36). Each "|"
        // starts a row 1.26 lower (65.50 to 64.24). Letters take their upper-case models.
        assertEquals(List.of(
            "FenmenexText_H_Red at (0.50, 65.50, 1.50) yaw 180 scale 2.00",
            "FenmenexText_I_Red at (1.93, 65.50, 1.50) yaw 180 scale 2.00",
            "FenmenexText_Y_Red at (0.50, 64.24, 1.50) yaw 180 scale 2.00",
            "FenmenexText_O_Red at (1.93, 64.24, 1.50) yaw 180 scale 2.00",
            "FenmenexText_U_Red at (3.36, 64.24, 1.50) yaw 180 scale 2.00"), letters());
        JsonArray saved = JsonParser.parseString(Files.readString(dataFiles().get(0))).getAsJsonArray();
        // One UUID per spawned letter: five letters, since the separator spawns nothing.
        assertEquals(5, saved.get(0).getAsJsonObject().getAsJsonArray("entityUuids").size());
        // bob was never made operator, and allowNonOps is false by default.
        assertEquals(List.of("[bob] Only operators can create texts!"), run("bob /gholo set Blue no"));
    }

    @Test
    void layoutKeepsGapsForSpacesAndUnsupportedCharactersAndRowsForEmptyLines() throws Exception {
        run("op alice", "alice /gholo set A~ b||C");
        // At scale 1, B lands at 3.05, three advances of 0.85 from A, because both the "~" and the
        // space keep a gap. The empty line between "||" leaves a row, so C drops two rows of 0.75
        // to 64.00.
        assertEquals(List.of(
            "FenmenexText_A_White at (0.50, 65.50, 1.50) yaw 180 scale 1.00",
            "FenmenexText_B_White at (3.05, 65.50, 1.50) yaw 180 scale 1.00",
            "FenmenexText_C_White at (0.50, 64.00, 1.50) yaw 180 scale 1.00"), letters());
    }

    @Test
    void setParsesColourAndSizePrefixes() throws Exception {
        // "blue" is matched regardless of case and printed as Blue. A lone number ("5") is kept as
        // text rather than read as a size. A colour word with nothing after it ("Purple") becomes
        // the text itself. When no size is given, the reply omits it.
        assertEquals(List.of(
            "[alice] Text #1 created: 'Hi' (Blue, size=0.5)",
            "[alice] Text #2 created: '5 Hi' (White)",
            "[alice] Text #3 created: 'Purple' (White)",
            "[alice] Text #4 created: 'Hello World' (White)"),
            run("op alice", "alice /gholo set blue 0.5 Hi", "alice /gholo set 5 Hi", "alice /gholo set Purple",
                "alice /gholo set Hello World"));
    }

    @Test
    void nonOpsAreLimitedInLengthAndCountButOpsAreNot() throws Exception {
        writeConfig("{\"allowNonOps\": true, \"maxCharactersNonOps\": 4, \"maxTextsPerPlayer\": 1}");
        // The separator is not counted: "Hi|You" has 5 characters and is refused against the limit
        // of 4, while "Hi|Yo" has 4 and passes. alice, an operator, exceeds maxTextsPerPlayer, and
        // ids keep counting across players.
        assertEquals(List.of(
            "[bob] Text too long! Max 4 chars.",
            "[bob] Text #1 created: 'Hi|Yo' (White)",
            "[bob] Maximum 1 texts reached!",
            "[alice] Text #2 created: 'Hello' (White)",
            "[alice] Text #3 created: 'World' (White)"),
            run("bob /gholo set Hi|You", "bob /gholo set Hi|Yo", "bob /gholo set Ok",
                "op alice", "alice /gholo set Hello", "alice /gholo set World"));
    }

    @Test
    void setNeedsABlockWithinTwentyBlocks() throws Exception {
        // At z = 25.5 and facing the wall, alice is more than 20 blocks from it, so nothing is
        // created and no file is written.
        assertEquals(List.of("[alice] Look at a surface! (max 20 blocks)"),
            run("op alice", "alice /tp 0.5 64 25.5 0", "alice /gholo set Hi"));
        assertTrue(dataFiles().isEmpty());
    }

    @Test
    void removeAllFromAnOpClearsEveryonesTexts() throws Exception {
        writeConfig("{\"allowNonOps\": true}");
        run("op alice", "alice /gholo set A", "bob /gholo set B");
        // "x" is not an id, "all" or "nearest", so the usage line is the reply.
        assertEquals(List.of("[alice] Deleted all 2 texts (admin).", "[alice] Usage: /gholo remove <id|all|nearest>"),
            run("alice /gholo remove all", "alice /gholo remove x"));
        assertEquals(List.of(), letters());
        // Once every text is deleted, no data file remains.
        assertTrue(dataFiles().isEmpty());
    }

    @Test
    void removeByIdChecksOwnershipWithIdsGlobalAcrossPlayers() throws Exception {
        writeConfig("{\"allowNonOps\": true}");
        assertEquals(List.of(
            "[alice] Text #1 created: 'A' (White)",
            "[bob] Text #2 created: 'B' (White)",
            "[bob] Text #1 does not belong to you!",
            "[bob] Text #9 not found!",
            "[alice] Deleted text #2."),
            run("op alice", "alice /gholo set A", "bob /gholo set B", "bob /gholo remove 1", "bob /gholo remove 9",
                "alice /gholo remove 2"));
        // Bob's list is empty now, so his file is gone and only alice's remains.
        assertEquals(1, dataFiles().size());
        assertEquals(List.of("FenmenexText_A_White at (0.50, 65.50, 1.50) yaw 180 scale 1.00"), letters());
    }

    @Test
    void removeNearestTakesTheClosestTextInTheCallersWorld() throws Exception {
        // This places A at x = 0.5, B at x = 20.5 and C at x = -20.5, each against the wall.
        run("op alice", "alice /gholo set A", "alice /tp 20.5 64 10.5 0", "alice /gholo set B",
            "alice /tp -20.5 64 10.5 0", "alice /gholo set C");
        server.stop();
        server = null;
        // Text #2, nearest to where alice goes, is moved to another world.
        Path file = dataFiles().get(0);
        // (?s) lets .*? cross line breaks, and the lazy match stops at the first worldName after
        // "id": 2, so only text #2 changes. This relies on the saved JSON having a space after
        // each colon.
        Files.writeString(file, Files.readString(file).replaceFirst("(?s)(\"id\": 2,.*?\"worldName\": )\"default\"",
            "$1\"other\""));

        // With B in another world, A is nearest. From (20.5, 64, 10.5) to A's anchor (0.5, 65.5,
        // 1.5) is about 21.98, printed as 21. C is over 41 away.
        assertEquals(List.of("[alice] Deleted nearest text #1 ('A') at distance 21 blocks."),
            run("alice /tp 20.5 64 10.5 0", "alice /gholo remove nearest"));
    }

    @Test
    void realignTurnsTheLettersTowardThePlayer() throws Exception {
        run("op alice", "alice /gholo set Hi", "alice /tp 10.5 64 10.5 0");
        assertEquals(List.of("[alice] Realigned text #1 to face you."), run("alice /gholo realign 1"));
        assertEquals(List.of(
            "FenmenexText_H_White at (0.50, 65.50, 1.50) yaw 228 scale 1.00",
            "FenmenexText_I_White at (1.07, 65.50, 0.87) yaw 228 scale 1.00"), letters());
    }

    @Test
    void listShowsTheCallersTextsWithShortenedPreviews() throws Exception {
        // Previews keep 27 characters, with "|" shown as a space, then "...". subList(2, 6) skips
        // the two create replies.
        assertEquals(List.of(
            "[alice] === Your Texts (2/10) ===",
            "[alice]   #1: 'The quick brown fox jumps o...' [White] - default (0, 65, 1)",
            "[alice]   #2: 'Ok' [Green] - default (0, 65, 1)",
            "[bob] You have no texts."),
            run("op alice", "alice /gholo set The quick brown fox|jumps over it", "alice /gholo set Green Ok",
                "alice /gholo list", "bob /gholo list").subList(2, 6));
    }

    @Test
    void reloadIsForOpsAndKeepsValuesOfAbsentKeys() throws Exception {
        writeConfig("{\"maxTextsPerPlayer\": 1}");
        assertEquals(List.of("[bob] Only operators can create texts!"), run("op alice", "bob /gholo set Hi"));
        writeConfig("{\"allowNonOps\": true}");
        // maxTextsPerPlayer = 1 from the first file stays in force after reloading a file that
        // lacks the key.
        assertEquals(List.of(
            "[bob] Only operators can reload config!",
            "[alice] FenmenexHolo config reloaded.",
            "[bob] Text #1 created: 'Hi' (White)",
            "[bob] Maximum 1 texts reached!"),
            run("bob /gholo reload", "alice /gholo reload", "bob /gholo set Hi", "bob /gholo set Yo"));
    }

    @Test
    void shutdownSavesEveryPlayersTexts() throws Exception {
        run("op alice", "alice /gholo set Hi");
        Path file = dataFiles().get(0);
        // Deleting the file first means the assertion can only pass if stop writes it anew.
        Files.delete(file);
        server.stop();
        assertTrue(Files.readString(file).contains("\"text\": \"Hi\""));
    }
}
