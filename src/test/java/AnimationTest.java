/*
 * Builds the game's tile layer and sprite animation on a 176x220 view, renders them off-screen and
 * checks where colours land. corner gives the smallest x and y of all pixels of one colour, so a
 * sprite's movement shows as a change in that point. The tests cover per-step scrolling,
 * translation, variants and reload, palette recolouring, and a sheet supplied as a plain PNG.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {
    /**
     * The colours are compared after masking off alpha.
     */
    static final int STAR = 0xFFD000;

    static final int RED = 0xD03030;

    TileLayer layer;

    SpriteAnimation animation;

    @BeforeClass
    public static void setUpPhone() {
        // Sets up the emulated device once per class; Image needs it.
        Phone.setUp();
    }

    /** As GameScreen joins them, on a 176x220 view. */
    @Before
    public void setUp() throws Exception {
        layer = new ImageTileLayer(Image.createImage(open("/tiles.png")), 512, 512, 176, 220);
        layer.readMap(new DataInputStream(open("/map.bin")));
        animation = new SpriteAnimation(176, 220, layer, new DataInputStream(open("/sprites.bin")));
        animation.load("/anim.bin");
    }

    static InputStream open(String name) {
        return AnimationTest.class.getResourceAsStream(name);
    }

    void steps(int count) {
        for (int i = 0; i < count; ++i) {
            // Each update(true) is one step, as in GameScreen.step.
            animation.update(true);
        }
    }

    static int[] draw(SpriteAnimation target, int translateX, int translateY) {
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        // Translating first checks that draw honours the Graphics translation.
        g.translate(translateX, translateY);
        target.draw(g, 0, 0);
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    /** Top-left corner of the pixels of a colour, as {x, y}. */
    static int[] corner(int[] rgb, int colour) {
        // Starting at MAX_VALUE leaves both fields there when the colour is absent, and the tests
        // use that to prove absence. The two minima are taken separately, so they may come from
        // different pixels.
        int[] corner = { Integer.MAX_VALUE, Integer.MAX_VALUE };
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                // Rows are 176 pixels wide, so i % 176 is the column and i / 176 the row.
                corner[0] = Math.min(corner[0], i % 176);
                corner[1] = Math.min(corner[1], i / 176);
            }
        }
        return corner;
    }

    @Test
    public void updateMovesSpritesAndScrollsLayerToTarget() {
        assertEquals(0, layer.originX);
        assertEquals(0, layer.originY);
        int[] first = draw(animation, 0, 0);
        int[] star = corner(first, STAR);
        int[] hero = corner(first, RED);
        steps(10);
        // the target moves by (4, 2) a step from the view's centre, the star by (3, 3)
        assertEquals(40, layer.originX);
        assertEquals(20, layer.originY);
        int[] rgb = draw(animation, 0, 0);
        assertArrayEquals(new int[] { star[0] - 10, star[1] + 10 }, corner(rgb, STAR));
        assertArrayEquals(hero, corner(rgb, RED));
    }

    @Test
    public void translationMovesPackedSpritesOnce() {
        int[] hero = corner(draw(animation, 0, 0), RED);
        // A (10, 5) translation moves the hero's corner by exactly (10, 5), not twice that.
        assertArrayEquals(new int[] { hero[0] + 10, hero[1] + 5 }, corner(draw(animation, 10, 5), RED));
    }

    @Test
    public void variantChangesStepsAndReloadRestarts() throws Exception {
        animation.setVariant(1);
        steps(10);
        // Variant 1 scrolls 6 pixels in x per step and none in y. Loading again resets the origin
        // to 0, and the following steps match the default (4, 2) motion again.
        assertEquals(60, layer.originX);
        assertEquals(0, layer.originY);
        animation.load("/anim.bin");
        assertEquals(0, layer.originX);
        steps(10);
        assertEquals(40, layer.originX);
        assertEquals(20, layer.originY);
    }

    @Test
    public void recolouredPaletteRebuildsPackedSheet() {
        // copyPalette(null) returns the palette, and entry 2 is the hero's red. After rebuilding
        // with opaque green, no red is left and green appears on screen. Red still reads back
        // afterwards, so buildImages does not keep the array it was passed.
        int[] palette = animation.copyPalette(null);
        assertEquals(RED, palette[2] & 0xFFFFFF);
        palette[2] = 0xFF00FF00;
        animation.buildImages(palette);
        int[] rgb = draw(animation, 0, 0);
        assertEquals(Integer.MAX_VALUE, corner(rgb, RED)[0]);
        assertTrue(corner(rgb, 0x00FF00)[0] < 176);
        assertEquals(RED, animation.copyPalette(null)[2] & 0xFFFFFF);
    }

    @Test
    public void plainSheetIsReadThroughReadImage() throws Exception {
        // four 8x12 frames from the style's glyph sheet, two skipped data units, then the PNG
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        for (int i = 0; i < 4; ++i) {
            // Only the lowest field varies: 8*(4+i) gives 32, 40, 48, 56. The 8 and 12 of the 8x12
            // frame size sit at bits 18 and 25.
            out.writeInt((8 * (4 + i)) | (8 << 18) | (12 << 25));
        }
        out.writeByte(0x05);
        out.write(new byte[8]);
        out.writeByte(0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        InputStream in = open("/font_style.png");
        for (int b = in.read(); b != -1; b = in.read()) {
            png.write(b);
        }
        out.writeInt(png.size());
        out.write(png.toByteArray());
        // With no layer and a plain PNG sheet there is no palette, so copyPalette returns null.
        SpriteAnimation plain = new SpriteAnimation(176, 220, null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        plain.load("/anim.bin");
        assertNull(plain.copyPalette(null));
        int[] rgb = draw(plain, 0, 0);
        // the hero's frame 0, the glyph '0', lands at (76, 98)
        int inked = 0;
        // Counts star-coloured pixels in the 8x12 box at (76, 98); more than 10 shows the glyph
        // was drawn there.
        for (int y = 98; y < 110; ++y) {
            for (int x = 76; x < 84; ++x) {
                inked += (rgb[y * 176 + x] & 0xFFFFFF) == STAR ? 1 : 0;
            }
        }
        assertTrue(inked > 10);
    }
}
