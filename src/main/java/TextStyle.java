/*
 * Holds a recoloured image laid out like a font's sheet, and draws glyphs from it at the font's
 * own rectangles and baseline offset, so styled text keeps the font's metrics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * フォントと同じ配置の別の画像で文字を描画する書式
 *
 */
public final class TextStyle {
    /** フォントの画像と同じ配置の画像 */
    private final Image image;

    public TextStyle(Image image) {
        this.image = image;
    }

    /**
     * フォントが描画する位置に、この書式の画像からグリフを描画する
     */
    public void drawGlyph(BitmapFont font, Graphics g, int glyph, int x, int y) {
        font.drawGlyph(g, image, glyph, x, y);
    }
}
