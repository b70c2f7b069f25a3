import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Variable-width bitmap font cache. Caches per-font glyph arrays and character
 * maps. When bitmap fonts are disabled, falls back to system fonts. Text
 * measurement uses real glyph widths.
 */
final class FontCache {

    // ===== Cache (per-font slots, size 4) =====

    private static Glyph[][] glyphSets = new Glyph[4][];
    /**
     * Sorted ascending by char value, because findCharIndex binary-searches it. A char's position
     * here is also its index into glyphSets for the same slot.
     */
    private static char[][] charMaps = new char[4][];

    /**
     * Extra pixels added after every glyph. The last one is taken off again in measureString.
     */
    private static int[] spacings = new int[4];
    /**
     * A space, or a char missing from the map, advances by half this value. For example, 10 gives
     * 5 px.
     */
    private static int[] spaceWidths = new int[4];
    /** Total line height accounting for padding. */
    public static int[] lineHeights = new int[4];
    /**
     * Baseline offset measured down from the top of the line.
     */
    private static int[] baselines = new int[4];

    static {
        // accented character table, not used further
        char[] accentedChars = {'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158', '\u00e9', '\u00c9',
                '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3', '\u00e1', '\u00c1',
                '\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2', '\u00ea', '\u00ca',
                '\u00ee', '\u00cd', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6', '\u00e8', '\u00c8',
                '\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5', '\u00f9', '\u00d9'};
    }

    /**
     * Fills spaceWidths / lineHeights / baselines[] from the system fonts
     * (glyph arrays are loaded lazily).
     */
    public static void initMetrics() {
        for (int i = 0; i < 4; i++) {
            // systemFontStyles holds pairs per slot: the system font index at even positions and a
            // color, or -1, at odd ones.
            int fontIndex = GameCanvasScreen.systemFontStyles[i * 2];
            int padBottom = GameCanvasScreen.fontPaddings[fontIndex * 2];
            int padTop = GameCanvasScreen.fontPaddings[fontIndex * 2 + 1];
            // Line height adds both pad values from fontPaddings to the font height. The
            // baseline adds only the second one, which drawString also adds as a y offset in the
            // fallback path.
            lineHeights[i] = GameCanvasScreen.fonts[fontIndex].getHeight() + padTop + padBottom;
            baselines[i] = GameCanvasScreen.fonts[fontIndex].getBaselinePosition() + padTop;
            // The space metric is the width of 'W', so a space advances by half a 'W'.
            spaceWidths[i] = GameCanvasScreen.fonts[fontIndex].charWidth('W');
        }
    }

    /**
     * Lazy-loads slot {@code fontSlot} into the matching cache entry.
     * Reuses arrays when a previous slot has the same PNG+DAT config,
     * otherwise decodes the PNG and creates a per-slot source image.
     * No-op on failure or already-cached.
     */
    public static void loadGlyphs(int fontSlot) {
        // When this returns early, glyphSets stays null, so drawString keeps using the system font
        // path or draws nothing.
        if (!GameCanvasScreen.bitmapFontsEnabled || GameCanvasScreen.fontModes[fontSlot] != 0) { return; }
        if (glyphSets[fontSlot] != null) {
            // already loaded
            return;
        }

        // Any exception ends the load silently, and the slot keeps whatever metrics were already
        // written.
        try {
            // pairIndex picks the PNG/DAT pair in fontAssetIds, and paletteId is a palette entry or -1.
            int pairIndex = GameCanvasScreen.bitmapFontSources[fontSlot * 2];
            int paletteId = GameCanvasScreen.bitmapFontSources[fontSlot * 2 + 1];

            // reuse arrays if another slot already shares the same config
            for (int i = 0; i < 4; i++) {
                // Sharing copies only the glyph and char arrays. Spacing and line metrics are
                // still read per slot from the .dat below.
                if (glyphSets[i] != null
                        && pairIndex == GameCanvasScreen.bitmapFontSources[i * 2]
                        && paletteId == GameCanvasScreen.bitmapFontSources[i * 2 + 1]) {
                    glyphSets[fontSlot] = glyphSets[i];
                    charMaps[fontSlot] = charMaps[i];
                    break;
                }
            }

            // load and parse .dat
            byte[] datBytes = PakArchive.getEntry(GameCanvasScreen.fontAssetIds[(pairIndex * 2) + 1]);
            // The .dat layout is four signed bytes (spacing, space width, line height, baseline
            // distance from the bottom), then a short count, a UTF char string, count width bytes,
            // and count (u, v) short pairs.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(datBytes));

            spacings[fontSlot] = input.readByte();
            spaceWidths[fontSlot] = input.readByte();
            lineHeights[fontSlot] = input.readByte();
            byte descent = input.readByte();
            // For example, a line height of 12 with 3 gives a baseline 9 px below the top.
            baselines[fontSlot] = lineHeights[fontSlot] - descent;

            short charCount = input.readShort();
            String charString = input.readUTF();
            // The char string must match the width entries in order and length, because lookups
            // index glyphs by map position.
            if (charMaps[fontSlot] == null) { charMaps[fontSlot] = charString.toCharArray(); }

            if (glyphSets[fontSlot] == null) {
                byte[] charWidths = new byte[charCount];
                short[] charUVs = new short[charCount * 2];

                for (int i = 0; i < charWidths.length; i++) {
                    charWidths[i] = input.readByte();
                }

                for (int i = 0; i < charUVs.length; i++) {
                    charUVs[i] = input.readShort();
                }

                byte[] pngBytes = PakArchive.getEntry(GameCanvasScreen.fontAssetIds[pairIndex * 2]);

                // direct PNG, or PNG with a separate palette
                Glyph composite;

                if (paletteId == -1) {
                    composite = new Glyph(pngBytes);
                } else {
                    byte[] colorBytes = PakArchive.getEntry(paletteId);
                    // The palette entry replaces the PNG palette, so one glyph sheet can be
                    // recolored per slot.
                    composite = new Glyph(GameCanvas2.replacePngPalette(pngBytes, colorBytes));
                }

                // build a region glyph for each character
                Glyph[] glyphSet = new Glyph[charWidths.length];

                for (int i = 0; i < glyphSet.length; i++) {
                    int width = charWidths[i];
                    int u = charUVs[i * 2];
                    int v = charUVs[i * 2 + 1];
                    // Every glyph is as tall as this slot's line height and is cut from the shared
                    // sheet image.
                    glyphSet[i] = new Glyph(composite, u, v, width, lineHeights[fontSlot]);
                }

                // This is assigned last, so a failure above leaves the slot unloaded and a later
                // call parses again.
                glyphSets[fontSlot] = glyphSet;
            }

            input.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the index of {@code c} in the slot's char map, or -1.
     * Binary search.
     */
    private static int findCharIndex(int fontSlot, char c) {
        char[] charMap = charMaps[fontSlot];
        int min = -1;
        int max = charMap.length;
        int index;

        // Both bounds are exclusive, so index 0 is compared too. The loop stops once the midpoint
        // equals min, which returns -1 for an empty map.
        while ((index = (max + min) >> 1) != min) {
            char midChar = charMap[index];
            if (midChar == c) { return index; }
            if (midChar > c) { max = index; } else { min = index; }
        }

        return -1;
    }

    /**
     * Like {@link #findCharIndex} but falls back to upper-case if exact miss.
     */
    private static int findCharIndexFolded(int fontSlot, char c) {
        if (!GameCanvasScreen.bitmapFontsEnabled) { return -1; }
        int index;

        if ((index = findCharIndex(fontSlot, c)) != -1) {
            return index;
        }

        // On a miss, retry with the upper-case form, so a font holding only capitals still renders
        // lower-case text.
        char upper;
        if ((upper = Character.toUpperCase(c)) != '\u003F') { c = upper; }
        return findCharIndex(fontSlot, c);
    }

    /**
     * Returns the rendered pixel width of {@code text} for font {@code fontSlot}.
     * Sums per-glyph widths + spacings[]; spaces and unknown characters count as
     * spaceWidths[] / 2.
     */
    public static int measureString(int fontSlot, String text) {

        // For slot flag -1, width comes from the default font, although drawString draws nothing
        // for that flag.
        if (GameCanvasScreen.fontModes[fontSlot] == -1) { return Font.getDefaultFont().stringWidth(text); }

        if (GameCanvasScreen.bitmapFontsEnabled && GameCanvasScreen.fontModes[fontSlot] == 0) {
            char[] chars = text.toCharArray();
            int totalWidth = 0;
            for (int i = 0; i < chars.length; i++) {
                char c;
                int index;

                // Lookup goes through findCharIndexFolded, so this path expects the slot's char
                // map to be loaded.
                if ((c = chars[i]) != 0x20 && (index = findCharIndexFolded(fontSlot, c)) != -1) {
                    totalWidth += (glyphSets[fontSlot][index].width + spacings[fontSlot]);
                } else {
                    totalWidth += (spaceWidths[fontSlot] >> 1);
                }
            }

            // For glyphs 4 and 5 wide with spacing 1: (4+1)+(5+1)-1 = 10. An empty string yields
            // minus the spacing.
            return totalWidth - spacings[fontSlot]; // remove trailing spacing
        }

        Font f = GameCanvas2.fonts[GameCanvasScreen.systemFontStyles[fontSlot * 2]];

        return f.stringWidth(text);
    }


    /**
     * Renders {@code text} with {@code fontSlot}. Follows the given {@code anchor}
     * (Graphics.HCENTER / VCENTER / RIGHT / BOTTOM / BASELINE).
     * Newlines are not handled. Case-sensitive glyph lookup
     * with upper-case fallback.
     */
    public static void drawString(int fontSlot, Graphics g, String text, int x, int y, int anchor) {

        if (GameCanvasScreen.fontModes[fontSlot] == -1) {
            return;
        }

        if (GameCanvasScreen.bitmapFontsEnabled && GameCanvasScreen.fontModes[fontSlot] == 0) {

            // glyphs not loaded yet
            if (glyphSets[fontSlot] == null) { return; }

            int size = text.length();
            char[] chars = text.toCharArray();

            // anchor: horizontal
            if ((anchor & Graphics.HCENTER) > 0) {
                // Uses the same width rule as drawing, so centered and right-aligned text lines
                // up. The shift rounds down, for example 11 px moves 5.
                x -= (measureString(fontSlot, text) >> 1);
            } else if ((anchor & Graphics.RIGHT) > 0) {
                x -= measureString(fontSlot, text);
            }

            // anchor: vertical
            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= lineHeights[fontSlot];
            }

            // BOTTOM and BASELINE both subtract if both are set. VCENTER uses half the line
            // height, for example 13 gives 6.
            if ((anchor & Graphics.BASELINE) > 0) {
                y -= baselines[fontSlot];
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= (lineHeights[fontSlot] >> 1);
            }

            for (int i = 0; i < size; i++) {
                char c;

                // space: skip half-width
                if ((c = chars[i]) == 0x20) {
                    x += (spaceWidths[fontSlot] >> 1);
                } else {
                    int index;

                    // unknown char: white filler box
                    if ((index = findCharIndexFolded(fontSlot, c)) == -1) {
                        g.setColor(0xFFFFFF);
                        // The box is inset one pixel and is one pixel narrower than the half-space
                        // advance. For example, a space width of 10 gives a 4 px wide box.
                        g.fillRect(x + 1, y + 1, (spaceWidths[fontSlot] >> 1) - 1, lineHeights[fontSlot] - 1);
                        x += (spaceWidths[fontSlot] >> 1);
                    } else {
                        // normal char
                        Glyph glyph;
                        (glyph = glyphSets[fontSlot][index]).draw(g, x, y);
                        // The advance must equal measureString's per-glyph term or anchored text
                        // drifts.
                        x += (glyph.width + spacings[fontSlot]);
                    }
                }
            }

            return;
        }

        // fallback: standard Font path
        {
            int fontIndex = GameCanvasScreen.systemFontStyles[fontSlot * 2];
            Font font = GameCanvasScreen.fonts[fontIndex];

            // anchor: horizontal
            if ((anchor & Graphics.HCENTER) > 0) {
                x -= (font.stringWidth(text) >> 1);
            } else if ((anchor & Graphics.RIGHT) > 0) {
                x -= font.stringWidth(text);
            }

            // anchor: vertical
            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= lineHeights[fontSlot];
            }

            if ((anchor & Graphics.BASELINE) > 0) {
                y -= baselines[fontSlot];
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= (lineHeights[fontSlot] >> 1);
            }

            // set color
            int color;

            // A color of -1 keeps the current Graphics color.
            if ((color = GameCanvasScreen.systemFontStyles[(fontSlot * 2) + 1]) != -1) {
                g.setColor(color);
            }

            g.setFont(font);
            // The anchor is already applied to x and y, so the system font always draws from the
            // top-left.
            g.drawString(text, x, y + GameCanvasScreen.fontPaddings[(fontIndex * 2) + 1], Graphics.LEFT | Graphics.TOP);
        }
    }
}
