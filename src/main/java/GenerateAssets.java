/*
 * Builds a text-glyph asset pack on disk: one 32x32 PNG per character and color pair, a JSON model
 * per pair pointing at that PNG, a shared base model, a quad blockymodel, an NPC role, a manifest
 * and a language file. The single main method runs these stages in a fixed order. Each glyph is
 * drawn large on a 128px canvas, trimmed to its visible pixels, then scaled by one factor measured
 * from a rendered "A", so all glyphs share a size and baseline. Texture names written in the first
 * stage must equal the paths rebuilt in the model stage; both derive from CHARS and COLORS
 * lowercased the same way.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class GenerateAssets {
    /**
     * Edge length of every texture; the 26px target and 30px width cap below only make sense for
     * this value of 32.
     */
    static final int TEX_SIZE = 32;
    static final String BASE = "assets";

    /**
     * Each row pairs the glyph to draw with the name used in file and model names; punctuation
     * gets a word name so names stay letters and digits. With 49 rows here and 10 colors, the run
     * writes 490 textures and 490 models.
     */
    static final Object[][] CHARS = {
        {'A',"A"},{'B',"B"},{'C',"C"},{'D',"D"},{'E',"E"},{'F',"F"},{'G',"G"},
        {'H',"H"},{'I',"I"},{'J',"J"},{'K',"K"},{'L',"L"},{'M',"M"},{'N',"N"},
        {'O',"O"},{'P',"P"},{'Q',"Q"},{'R',"R"},{'S',"S"},{'T',"T"},{'U',"U"},
        {'V',"V"},{'W',"W"},{'X',"X"},{'Y',"Y"},{'Z',"Z"},
        {'0',"0"},{'1',"1"},{'2',"2"},{'3',"3"},{'4',"4"},{'5',"5"},{'6',"6"},{'7',"7"},{'8',"8"},{'9',"9"},
        {'!',"Exclamation"},{'?',"Question"},{'.',"Period"},{',',"Comma"},
        {':',"Colon"},{'-',"Dash"},{'_',"Underscore"},{'+',"Plus"},
        {'#',"Hash"},{'&',"Ampersand"},{'@',"At"},{'(',"LeftParen"},{')',"RightParen"}
    };

    /**
     * The name goes into file names (lowercased) and model names (as written); the Color is the
     * glyph's fill.
     */
    static final Object[][] COLORS = {
        {"White", new Color(255,255,255)},
        {"Black",  new Color(30,30,30)},
        {"Red",    new Color(255,50,50)},
        {"Blue",   new Color(80,120,255)},
        {"Green",  new Color(50,220,80)},
        {"Yellow", new Color(255,240,60)},
        {"Orange", new Color(255,150,30)},
        {"Purple", new Color(180,60,255)},
        {"Cyan",   new Color(60,230,240)},
        {"Pink",   new Color(255,120,200)}
    };

    public static void main(String[] args) throws Exception {
        // Headless mode lets the AWT image and font code run without a display.
        System.setProperty("java.awt.headless", "true");

        // ===== 1. TEXTURES =====
        int texCount = 0;
        String texDir = BASE + "/Common/NPC/FenmenexText";
        new File(texDir).mkdirs();
        // Fallback texture (transparent)
        BufferedImage blank = new BufferedImage(TEX_SIZE, TEX_SIZE, BufferedImage.TYPE_INT_ARGB);
        // This transparent image is the default Texture of the base model written later.
        ImageIO.write(blank, "PNG", new File(texDir + "/glymeratext_blank.png"));

        // === Find reference height from "A" at max font size ===
        // We measure the actual pixel height of a rendered "A", then scale all glyphs to match
        int renderSize = 128; // work at high res, scale down later
        // Size 100 on a 128px canvas leaves room for the 2px outline offsets around the glyph.
        Font renderFont = new Font(Font.SANS_SERIF, Font.BOLD, 100);

        // Measure reference "A"
        BufferedImage refImg = new BufferedImage(renderSize, renderSize, BufferedImage.TYPE_INT_ARGB);
        Graphics2D refG = refImg.createGraphics();
        refG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        refG.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        refG.setFont(renderFont);
        FontMetrics refFm = refG.getFontMetrics();
        int refW = refFm.stringWidth("A");
        int refAscent = refFm.getAscent();
        int refX = (renderSize - refW) / 2;
        // Baseline sits at (canvas + ascent) / 2 minus half the descent; the loop uses the same
        // formula, so every glyph shares this baseline row and its top can be measured against
        // refTop.
        int refY = (renderSize + refAscent) / 2 - refFm.getDescent()/2;
        // White outline for reference
        refG.setColor(Color.WHITE);
        // All 25 offsets from -2 to 2, center included, are drawn so the measured height covers
        // the same 2px outline that real glyphs get.
        for (int ox = -2; ox <= 2; ox++)
            for (int oy = -2; oy <= 2; oy++)
                refG.drawString("A", refX+ox, refY+oy);
        refG.dispose();

        // Measure reference height (topmost to bottommost visible row of 'A')
        int refTop = renderSize, refBot = 0;
        for (int y = 0; y < renderSize; y++) for (int x = 0; x < renderSize; x++) {
            // Alpha above 10 counts as visible, which ignores the faintest antialiased fringe.
            if ((refImg.getRGB(x,y) >>> 24) > 10) { if (y<refTop) refTop=y; if (y>refBot) refBot=y; }
        }
        // Example: if the "A" spans rows 30 to 105, refCapH is 76 and uniformScale is 26 / 76,
        // about 0.342.
        int refCapH = refBot - refTop + 1;
        // Target: cap height should fill ~80% of the 32px texture = 26px
        double uniformScale = 26.0 / refCapH;
        System.out.println("Reference height (A): " + refCapH + ", uniform scale: " + uniformScale);

        for (Object[] ch : CHARS) {
            char c = (char)ch[0]; String charName = (String)ch[1];
            for (Object[] co : COLORS) {
                String colorName = (String)co[0]; Color color = (Color)co[1];

                // 1. Render at high resolution
                BufferedImage hi = new BufferedImage(renderSize, renderSize, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = hi.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setColor(color); g.setFont(renderFont);
                FontMetrics fm = g.getFontMetrics();
                String s = String.valueOf(c);
                int tw = fm.stringWidth(s), ascent = fm.getAscent();
                int tx = (renderSize - tw) / 2;
                int ty = (renderSize + ascent) / 2 - fm.getDescent()/2;
                // Outline
                g.setColor(new Color(0,0,0,120));
                // The dark, partly transparent outline is drawn at the 24 offsets around the
                // center; the fill drawn afterwards covers the middle.
                for (int ox = -2; ox <= 2; ox++) for (int oy = -2; oy <= 2; oy++)
                    if (ox!=0||oy!=0) g.drawString(s, tx+ox, ty+oy);
                g.setColor(color); g.drawString(s, tx, ty);
                g.dispose();

                // 2. Find actual bounding box of this glyph
                int gMinX = renderSize, gMinY = renderSize, gMaxX = 0, gMaxY = 0;
                // If no pixel passes the threshold, the minimums stay 128 and the maximums 0, so
                // the check below fails and the texture stays fully transparent.
                for (int y = 0; y < renderSize; y++) for (int x = 0; x < renderSize; x++) {
                    if ((hi.getRGB(x,y) >>> 24) > 10) {
                        if (x < gMinX) gMinX = x;
                        if (x > gMaxX) gMaxX = x;
                        if (y < gMinY) gMinY = y;
                        if (y > gMaxY) gMaxY = y;
                    }
                }

                // 3. Crop to bounding box + place onto TEX_SIZE canvas, uniform scaling
                BufferedImage img = new BufferedImage(TEX_SIZE, TEX_SIZE, BufferedImage.TYPE_INT_ARGB);
                Graphics2D ig = img.createGraphics();
                ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Strict comparisons also skip a glyph only one pixel wide or tall, leaving that
                // texture blank.
                if (gMaxX > gMinX && gMaxY > gMinY) {
                    int gw = gMaxX - gMinX + 1;
                    int gh = gMaxY - gMinY + 1;
                    BufferedImage cropped = hi.getSubimage(gMinX, gMinY, gw, gh);

                    // Apply the SAME uniform scale as "A", but never exceed 30px (leave margin)
                    double targetScale = uniformScale;
                    // Example: gw 100 at 0.342 gives 34.2, over 30, so the scale drops to 0.3 and
                    // dstW becomes 30; height uses the same reduced scale so proportions hold.
                    if (gw * targetScale > 30) targetScale = 30.0 / gw;
                    // Casts truncate, so the drawn size can be up to one pixel smaller than the
                    // exact product.
                    int dstW = (int)(gw * targetScale);
                    int dstH = (int)(gh * targetScale);
                    // Horizontal placement is centered; vertical placement follows the reference
                    // "A" instead.
                    int dstX = (TEX_SIZE - dstW) / 2;
                    // Rows keep their place against the reference "A", so the baseline holds and
                    // period, comma and underscore sit low; a glyph reaching below the canvas is
                    // raised to its bottom edge.
                    int dstY = Math.min(TEX_SIZE - dstH,
                        (TEX_SIZE - (int)(refCapH * targetScale)) / 2 + (int)((gMinY - refTop) * targetScale));
                    // Example for dstY: refCapH 76 at 0.342 truncates to 25, giving (32 - 25) / 2
                    // = 3; a glyph whose top is 40 rows below refTop lands at 3 + 13 = 16, and
                    // with dstH 20 the cap pulls it up to 12. Scaling here uses the bilinear hint
                    // set above.
                    ig.drawImage(cropped, dstX, dstY, dstW, dstH, null);
                }
                ig.dispose();

                // This lowercase pattern must stay identical to the texture path built in the
                // model loop.
                String fn = "glymeratext_"+charName.toLowerCase()+"_"+colorName.toLowerCase()+".png";
                ImageIO.write(img, "PNG", new File(texDir+"/"+fn));
                texCount++;
            }
        }
        System.out.println("Generated " + texCount + " textures");

        // ===== 2. MODEL DEFINITIONS =====
        int modCount = 0;
        String modDir = BASE + "/Server/Models/FenmenexText";
        new File(modDir).mkdirs();

        // Base model
        String baseModel = """
{
  "Model": "NPC/FenmenexText/TextModel.blockymodel",
  "Texture": "NPC/FenmenexText/glymeratext_blank.png",
  "MinScale": 0.3,
  "MaxScale": 3.0,
  "EyeHeight": 0.5,
  "CrouchOffset": 0,
  "DefaultAttachments": [],
  "HitBox": {
    "Min": {"X": -0.5, "Y": -0.5, "Z": -0.05},
    "Max": {"X": 0.5, "Y": 0.5, "Z": 0.05}
  }
}""";
        // Each per-pair model names "TextEntity" as its Parent, which equals this file's name
        // without its extension.
        Files.writeString(Path.of(modDir + "/TextEntity.json"), baseModel);

        for (Object[] ch : CHARS) {
            String charName = (String)ch[1];
            for (Object[] co : COLORS) {
                String colorName = (String)co[0];
                // Model names keep the table's casing while the texture path in the next line is
                // lowercased.
                String modelName = "FenmenexText_" + charName + "_" + colorName;
                String tex = "NPC/FenmenexText/glymeratext_"+charName.toLowerCase()+"_"+colorName.toLowerCase()+".png";
                String json = "{\n  \"Parent\": \"TextEntity\",\n  \"Texture\": \""+tex+"\"\n}";
                Files.writeString(Path.of(modDir + "/" + modelName + ".json"), json);
                modCount++;
            }
        }
        System.out.println("Generated " + modCount + " model definitions");

        // ===== 3. BLOCKYMODEL (Hytale format) =====
        // Single double-sided quad showing the letter texture
        Files.writeString(Path.of(texDir + "/TextModel.blockymodel"), """
{
  "nodes": [
    {
      "id": "1",
      "name": "letter",
      "position": {"x": 0, "y": 0, "z": 0},
      "orientation": {"x": 0, "y": 0, "z": 0, "w": 1},
      "shape": {
        "type": "quad",
        "offset": {"x": 16, "y": 0, "z": 0},
        "stretch": {"x": 1, "y": 1, "z": 1},
        "settings": {
          "isPiece": false,
          "size": {"x": 32, "y": 32},
          "normal": "+Z",
          "isStaticBox": true
        },
        "textureLayout": {
          "front": {
            "offset": {"x": 0, "y": 0},
            "mirror": {"x": false, "y": false},
            "angle": 0
          }
        },
        "unwrapMode": "custom",
        "visible": true,
        "doubleSided": true,
        "shadingMode": "fullbright"
      }
    }
  ],
  "format": "character",
  "lod": "auto"
}""");
        System.out.println("Generated blockymodel");

        // ===== 4. NPC ROLE =====
        new File(BASE + "/Server/NPC/Roles").mkdirs();
        // Appearance names the base model TextEntity; all motion values are tiny but nonzero.
        Files.writeString(Path.of(BASE + "/Server/NPC/Roles/FenmenexText_Char.json"), """
{
  "Type": "Generic",
  "Appearance": "TextEntity",
  "MaxHealth": 1,
  "Invulnerable": true,
  "KnockbackScale": 0,
  "ApplySeparation": false,
  "MotionControllerList": [
    {
      "Type": "Walk",
      "MinWalkSpeed": 0.0000001,
      "MaxWalkSpeed": 0.0000001,
      "Gravity": 0.0000001,
      "MaxFallSpeed": 0.0000001,
      "Acceleration": 0.0000001
    }
  ],
  "Instructions": [{}],
  "NameTranslationKey": "server.npcRoles.FenmenexText_Char.name"
}""");
        System.out.println("Generated NPC role");

        // ===== 5. MANIFEST =====
        Files.writeString(Path.of(BASE + "/../manifest.json"), """
{
  "Group": "Fenmenex",
  "Name": "FenmenexText",
  "Main": "de.fenmenex.text.FenmenexText",
  "Version": "1.0.0",
  "ServerVersion": "*",
  "IncludesAssetPack": true,
  "DisabledByDefault": false
}""");
        System.out.println("Generated manifest.json");

        // Language
        new File(BASE + "/Server/Languages/en-US").mkdirs();
        // The key must equal the role's NameTranslationKey to resolve.
        Files.writeString(Path.of(BASE + "/Server/Languages/en-US/server.lang"),
            "server.npcRoles.FenmenexText_Char.name=Text Character\n");
        System.out.println("Generated server.lang");

        // Both counts always equal CHARS.length times COLORS.length, since each pair is written
        // exactly once per stage.
        System.out.println("\n=== DONE! " + texCount + " textures + " + modCount + " models ===");
    }
}
