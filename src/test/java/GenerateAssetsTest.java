/*
 * Runs the asset generator in the working directory, then checks the files it leaves there: letter
 * textures, model definitions, the shared block model, the role, the manifest and the language
 * file. Every check reads a fixed relative path, so the test depends on the generator writing into
 * the current directory, and the call to main must come before any assertion.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class GenerateAssetsTest {

    @Test
    void writesTexturesModelsRoleManifestAndLanguage() throws Exception {
        GenerateAssets.main(new String[0]);

        String[] textures = new File("assets/Common/NPC/FenmenexText").list((d, n) -> n.endsWith(".png"));
        // The texture directory and the model directory must hold the same number of entries, so a
        // texture without a definition, or a definition without a texture, fails one of these two
        // counts.
        assertEquals(491, textures.length);
        assertEquals(491, new File("assets/Server/Models/FenmenexText").list().length);
        assertTrue(Files.exists(Path.of("assets/Common/NPC/FenmenexText/TextModel.blockymodel")));
        // Each definition names a texture that exists and shows its letter in its colour.
        String model = Files.readString(Path.of("assets/Server/Models/FenmenexText/FenmenexText_Question_Red.json"));
        assertTrue(model.contains("\"Parent\": \"TextEntity\""));
        assertTrue(model.contains("\"Texture\": \"NPC/FenmenexText/glymeratext_question_red.png\""));
        BufferedImage letter = ImageIO.read(new File("assets/Common/NPC/FenmenexText/glymeratext_question_red.png"));
        // Reads the whole 32x32 image into 1024 ARGB ints, row by row, with offset 0 and a scan
        // width of 32.
        int[] pixels = letter.getRGB(0, 0, 32, 32, null, 0, 32);
        // More than 50 of the 1024 pixels must equal that exact ARGB value.
        assertTrue(Arrays.stream(pixels).filter(p -> p == 0xFFFF3232).count() > 50);
        // Punctuation keeps its height against the baseline: the period sits low, the underscore below the dash.
        assertTrue(topRow("period") > 16);
        // Rows count down from the top, so a larger value sits lower in the image. The
        // underscore's first inked row must lie more than 8 rows below the dash's.
        assertTrue(topRow("underscore") > topRow("dash") + 8);
        assertTrue(Files.readString(Path.of("assets/Server/NPC/Roles/FenmenexText_Char.json"))
            .contains("\"Appearance\": \"TextEntity\""));
        assertTrue(Files.readString(Path.of("manifest.json")).contains("\"Main\": \"de.fenmenex.text.FenmenexText\""));
        assertEquals("server.npcRoles.FenmenexText_Char.name=Text Character\n",
            Files.readString(Path.of("assets/Server/Languages/en-US/server.lang")));
    }

    /**
     * Scans rows top to bottom and each row left to right. Returns the first row holding a pixel
     * whose alpha (the top 8 bits) exceeds 128, or -1 if no pixel does. Each image must be at
     * least 32x32, or getRGB throws.
     */
    private static int topRow(String glyph) throws Exception {
        BufferedImage image = ImageIO.read(new File("assets/Common/NPC/FenmenexText/glymeratext_" + glyph + "_white.png"));
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) if ((image.getRGB(x, y) >>> 24) > 128) return y;
        return -1;
    }
}
