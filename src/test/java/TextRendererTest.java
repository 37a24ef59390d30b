/*
 * Checks TextRenderer against the font from font.bin. It covers width as the sum of advances,
 * pixel-identical drawing to direct glyph draws, styling through TextStyle, tab stops, numbers,
 * truncation at maxChars, skipped unknown characters and anchor placement. The layout fields
 * charCount, charIndices, charOffsets, x and y are read directly, so layout is checked without
 * drawing.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRendererTest {
    static BitmapFont font;

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.setUp();
        font = new BitmapFont(new DataInputStream(TextRendererTest.class.getResourceAsStream("/font.bin")));
    }

    static int advance(char ch) {
        // ch must exist in the font; an index of -1 throws.
        return font.advances[font.getGlyphIndex(ch)];
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    static Image blank() {
        // A dark blue fill makes glyph pixels stand out, and untouched pixels compare equal
        // between the two images.
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        g.setColor(0x000080);
        g.fillRect(0, 0, 60, 20);
        return image;
    }

    @Test
    public void drawsLineAtAdvancesAndStyleFromItsOwnImage() throws Exception {
        TextRenderer text = TextRenderer.createFrom(font, "A 1".toCharArray());
        // The space adds its advance to the width.
        assertEquals(advance('A') + advance(' ') + advance('1'), text.getWidth());
        Image drawn = blank();
        text.place(5, 3, Graphics.LEFT | Graphics.TOP);
        text.draw(drawn.getGraphics(), 0, 0);

        Image expected = blank();
        // Placing the top at 3 puts the baseline at 3 - topOffset: topOffset -10 gives 13.
        int baseline = 3 - font.topOffset;
        font.drawGlyph(expected.getGraphics(), font.getGlyphIndex('A'), 5, baseline);
        // The expected image draws no space, so the space must leave no pixels.
        font.drawGlyph(expected.getGraphics(), font.getGlyphIndex('1'), 5 + advance('A') + advance(' '), baseline);
        int[] rgb = pixels(drawn);
        assertArrayEquals(pixels(expected), rgb);
        Image styled = blank();
        text.setStyle(new TextStyle(Image.createImage(TextRendererTest.class.getResourceAsStream("/font_style.png"))));
        text.draw(styled.getGraphics(), 0, 0);
        int[] styledRgb = pixels(styled);
        int inked = 0;
        for (int i = 0; i < rgb.length; ++i) {
            // Every white pixel of the plain text must be star-coloured when styled, which shows
            // the style image is read at the same rectangles. The count over 10 proves something
            // was drawn.
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) {
                assertEquals(0xFFD000, styledRgb[i] & 0xFFFFFF);
                ++inked;
            }
        }
        assertTrue(inked > 10);
    }

    @Test
    public void tabsStartSegmentsAtTheirWidths() {
        // Tabs start each segment at the given widths: A at 3 and B at 40. The tabs themselves are
        // not glyphs, and the trailing tab adds no width, so the width is 40 plus B's advance.
        // With null, B simply follows A's advance.
        TextRenderer text = new TextRenderer(font, 10).setCharsWithTabs("A\tB\t".toCharArray(), new int[] { 3, 40 });
        assertEquals(2, text.charCount);
        assertEquals(3, text.charOffsets[0]);
        assertEquals(40, text.charOffsets[1]);
        assertEquals(40 + advance('B'), text.getWidth());
        text.setCharsWithTabs("AB".toCharArray(), null);
        assertEquals(advance('A'), text.charOffsets[1]);
    }

    @Test
    public void numbersKeepSignAndLowestEightDigits() {
        TextRenderer text = new TextRenderer(font, 8);
        // -45 keeps its sign, 123456789 keeps its lowest eight digits "23456789", and 0 prints
        // "0".
        text.setNumber(-45);
        assertGlyphs("-45", text);
        text.setNumber(123456789);
        assertGlyphs("23456789", text);
        text.setNumber(0);
        assertGlyphs("0", text);
    }

    @Test
    public void dropsCharactersPastMaxCharsAndSkipsUnknownOnes() {
        // With maxChars 3 only ABC remain, and the width counts only those. '~' is not in the
        // font, so it is dropped with no gap.
        TextRenderer text = new TextRenderer(font, 3).setText("ABCDE");
        assertGlyphs("ABC", text);
        assertEquals(advance('A') + advance('B') + advance('C'), text.getWidth());
        text.setText("A~B");
        assertEquals(-1, font.getGlyphIndex('~'));
        assertGlyphs("AB", text);
        assertEquals(advance('A') + advance('B'), text.getWidth());
    }

    @Test
    public void placeFollowsAnchors() {
        TextRenderer text = TextRenderer.createFrom(font, "ABC".toCharArray());
        int width = text.getWidth();
        text.place(50, 20, Graphics.HCENTER | Graphics.TOP);
        // HCENTER rounds the half up before subtracting: width 21 gives 50 - 11 = 39. TOP and
        // BOTTOM put the baseline at 20 - topOffset and 20 - bottomOffset. LEFT wins over RIGHT,
        // VCENTER gives 20 + height/2, and BASELINE wins over TOP.
        assertEquals(50 - (width + 1) / 2, text.x);
        assertEquals(20 - font.topOffset, text.y);
        text.place(50, 20, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(50 - width, text.x);
        assertEquals(20 - font.bottomOffset, text.y);
        text.place(50, 20, Graphics.LEFT | Graphics.RIGHT | Graphics.VCENTER);
        assertEquals(50, text.x);
        assertEquals(20 + font.height / 2, text.y);
        text.place(50, 20, Graphics.LEFT | Graphics.BASELINE | Graphics.TOP);
        assertEquals(20, text.y);
    }

    static void assertGlyphs(String expected, TextRenderer text) {
        // Compares glyph indices, not characters.
        assertEquals(expected.length(), text.charCount);
        for (int i = 0; i < expected.length(); ++i) {
            assertEquals(font.getGlyphIndex(expected.charAt(i)), text.charIndices[i]);
        }
    }
}
