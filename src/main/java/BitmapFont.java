/*
 * Loads a bitmap font from a data stream: an embedded PNG sheet, the font's vertical metrics, then
 * one record per glyph holding its character, its rectangle in the sheet and its advance. The
 * constructor reads these fields in strict order, so the byte layout must match it exactly.
 * getGlyphIndex turns a character into a table index, and drawGlyph uses that index to copy the
 * glyph's rectangle, placing its top topOffset away from the given baseline. The package-private
 * overload lets another image with the same layout, such as a TextStyle's, supply the pixels.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 1枚の画像にまとめられたビットマップフォント
 *
 */
public final class BitmapFont {
    /** 文字の画像 */
    final Image image;

    /** 文字の高さ：Pixel数 */
    final int height;

    /** ベースラインから上端までのオフセット（負の値） */
    final int topOffset;

    /** ベースラインから下端までのオフセット */
    final int bottomOffset;

    /** 最も広い文字の送り幅 */
    final int maxCharWidth;

    /** それぞれのグリフの文字 */
    private final char[] chars;

    /** それぞれのグリフの画像内のX座標 */
    private final short[] glyphX;

    /** それぞれのグリフの画像内のY座標 */
    private final short[] glyphY;

    /** それぞれのグリフの幅 */
    private final byte[] glyphWidth;

    /** それぞれのグリフの高さ */
    private final byte[] glyphHeight;

    /** それぞれのグリフの送り幅 */
    final byte[] advances;

    /**
     * フォントのデータを読み取る
     *
     * @param input readImageの画像、高さ・topOffset・bottomOffset・maxCharWidth（各1バイト）、
     *            グリフ数（2バイト）、グリフごとの文字（2バイト）・X・Y（各2バイト）・幅・高さ・送り幅（各1バイト）
     * @throws IOException 読み取りに失敗した場合
     */
    public BitmapFont(DataInput input) throws IOException {
        // The image comes first because readImage consumes its length-prefixed bytes before the
        // metric bytes start.
        image = readImage(input);
        height = input.readUnsignedByte();
        // Both offsets are read as signed bytes, so a top above the baseline comes back negative
        // (byte 0xF6 gives -10). height and maxCharWidth are read unsigned, from 0 to 255.
        topOffset = input.readByte();
        bottomOffset = input.readByte();
        maxCharWidth = input.readUnsignedByte();
        // The glyph count is unsigned 16-bit, so up to 65535 glyphs. A count of zero leaves every
        // table empty, and getGlyphIndex then returns -1 for any character.
        final int count = input.readUnsignedShort();
        chars = new char[count];
        glyphX = new short[count];
        glyphY = new short[count];
        glyphWidth = new byte[count];
        glyphHeight = new byte[count];
        advances = new byte[count];
        for (int i = 0; i < count; ++i) {
            chars[i] = input.readChar();
            // Each glyph record is 9 bytes: a 2-byte char, a signed 2-byte X and Y, then width,
            // height and advance as signed bytes from -128 to 127.
            glyphX[i] = input.readShort();
            glyphY[i] = input.readShort();
            glyphWidth[i] = input.readByte();
            glyphHeight[i] = input.readByte();
            advances[i] = input.readByte();
        }
    }

    /**
     * データに埋め込まれた画像を読み取る
     *
     * @param input 画像のバイト数とPNGのバイト列
     * @return 読み取った画像
     * @throws IOException 読み取りに失敗した場合
     */
    public static Image readImage(DataInput input) throws IOException {
        // The length is a big-endian 4-byte int. readFully blocks until that many bytes have
        // arrived, or throws EOFException if the stream ends first.
        final byte[] bytes = new byte[input.readInt()];
        input.readFully(bytes);
        return Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * 文字のグリフ番号を返す
     *
     * @param ch 文字
     * @return グリフ番号。フォントにない文字の場合は-1
     */
    public int getGlyphIndex(char ch) {
        // Linear search, so on duplicate characters the first record wins, and the cost grows with
        // the glyph count.
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * グリフに描画するものがあるかを返す
     */
    public boolean isDrawable(int glyph) {
        // glyph must be 0 to count-1; passing -1 from getGlyphIndex throws
        // ArrayIndexOutOfBoundsException.
        return glyphWidth[glyph] > 0 && glyphHeight[glyph] > 0;
    }

    /**
     * グリフを描画する
     *
     * @param y ベースラインのY座標
     */
    public void drawGlyph(Graphics g, int glyph, int x, int y) {
        drawGlyph(g, image, glyph, x, y);
    }

    /**
     * このフォントと同じ配置の画像からグリフを描画する
     */
    void drawGlyph(Graphics g, Image sheet, int glyph, int x, int y) {
        // Adding the negative topOffset turns the baseline into the glyph's top edge: baseline 20
        // with topOffset -10 draws from y 10.
        g.drawRegion(sheet, glyphX[glyph], glyphY[glyph], glyphWidth[glyph],
                glyphHeight[glyph], Sprite.TRANS_NONE, x, y + topOffset,
                Graphics.TOP | Graphics.LEFT);
    }
}
