/*
 * Tests ImageTileLayer with a generated 64x16 sheet of four solid 16-pixel tiles and tiny 2x2 maps
 * built in memory. It covers readMap in three configurations, the rejection of a different
 * signature, and drawing from a wrapped origin inside a clipped box.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileLayerTest {
    static final int[] COLOURS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 };

    static Image tiles;

    @BeforeClass
    public static void setUp() {
        Phone.setUp();
        // four solid 16x16 tiles in a row
        int[] rgb = new int[64 * 16];
        for (int i = 0; i < rgb.length; ++i) {
            // Column i % 64, divided by 16, picks tile 0 to 3 for each 16-pixel block.
            rgb[i] = 0xFF000000 | COLOURS[(i % 64) / 16];
        }
        tiles = Image.createRGBImage(rgb, 64, 16, false);
    }

    /** A 2x2 map of cells 0 1 / 2 3 in the given configuration. */
    static DataInputStream map(int signature, int configuration) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(signature);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(configuration);
        if (configuration == 2) {
            out.writeByte(4);
            for (int i = 0; i < 4; ++i) {
                out.writeShort(3 - i);
            }
        }
        for (int cell = 0; cell < 4; ++cell) {
            if (configuration == 1) {
                out.writeShort(cell);
            } else {
                out.writeByte(cell);
            }
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void readMapReadsEachConfiguration() throws IOException {
        ImageTileLayer layer = new ImageTileLayer(tiles, 32, 32, 32, 32);
        layer.readMap(map(0xB17E, 0));
        // Each readMap overwrites every cell. Configuration 2 maps cells 0 to 3 through its table
        // to 3, 2, 1, 0.
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, layer.cells);
        layer.readMap(map(0xB17E, 2));
        assertArrayEquals(new int[] { 3, 2, 1, 0 }, layer.cells);
        layer.readMap(map(0xB17E, 1));
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, layer.cells);
        try {
            // A signature differing from the accepted one must throw IOException.
            layer.readMap(map(0xB17F, 0));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void drawsCellsFromTheOriginWrapped() throws IOException {
        ImageTileLayer layer = new ImageTileLayer(tiles, 32, 32, 32, 32);
        layer.readMap(map(0xB17E, 0));
        layer.place(10, 10, Graphics.TOP | Graphics.LEFT);
        // The origin becomes (-8, 40) and wraps in the 32-pixel area to (24, 8).
        layer.scroll(-8, 40);
        Image image = Image.createImage(60, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 60);
        layer.draw(g, 0, 0);
        // origin (-8, 40) wraps to (24, 8): cell 1 at the corner, cell 0 to its right, cells 3 and 2 below, and cell 1 again at the far corner
        assertEquals(COLOURS[1], pixel(image, 10, 10));
        assertEquals(COLOURS[0], pixel(image, 18, 10));
        assertEquals(COLOURS[3], pixel(image, 10, 18));
        assertEquals(COLOURS[2], pixel(image, 18, 18));
        assertEquals(COLOURS[1], pixel(image, 41, 41));
        assertEquals(0, pixel(image, 42, 20));
        assertEquals(0, pixel(image, 9, 9));
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked so results compare with the 24-bit COLOURS.
        return rgb[0] & 0xFFFFFF;
    }
}
