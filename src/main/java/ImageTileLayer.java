/*
 * Draws a wrapping tile map. cells holds one tile number per map cell in row-major order, and draw
 * copies each tile's square from a sheet laid out left to right, then top to bottom. The visible
 * box starts at the origin, which wraps within the map area, so scrolling past an edge shows the
 * opposite side.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * タイル画像からセルを描画する背景レイヤ
 *
 */
public final class ImageTileLayer extends TileLayer {
    /** タイル画像。セルの番号順に左から右、上から下へ並ぶ */
    private final Image tiles;

    /** タイルが展開されている領域の列数 */
    private final int wrapColumns;

    /** セルごとのパターンのインデックス */
    final int[] cells;

    /**
     * インスタンスを構築する
     *
     * @param tiles タイル画像
     * @see TileLayer#TileLayer(int, int, int, int)
     */
    public ImageTileLayer(Image tiles, int wrapWidth, int wrapHeight,
            int width, int height) {
        super(wrapWidth, wrapHeight, width, height);
        this.tiles = tiles;
        wrapColumns = wrapWidth / cellWidth;
        // Integer division drops any leftover pixels, so the wrap sizes should be whole multiples
        // of the cell size.
        cells = new int[wrapColumns * (wrapHeight / cellHeight)];
    }

    protected void setCell(int column, int row, int cell) {
        // Row-major: on a 2-column map, cell (1, 1) is entry 3.
        cells[row * wrapColumns + column] = cell;
    }

    public void moveOrigin(int x, int y) {
        // The origin is stored unwrapped; draw wraps it.
        originX = x;
        originY = y;
    }

    public void draw(Graphics g, int x, int y) {
        x += positionX;
        y += positionY;
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // clipRect intersects with the caller's clip, so tiles never spill outside the layer's
        // box. The clip is restored at the end so later drawing is not cut.
        g.clipRect(x, y, width, height);
        final int left = wrapX(originX);
        final int top = wrapY(originY);
        // Tile n sits at sheet column n % sheetColumns and row n / sheetColumns. A 64-pixel sheet
        // with 16-pixel cells has 4 columns, so tile 3 is at (48, 0).
        final int sheetColumns = tiles.getWidth() / cellWidth;
        // 端数のセルを含めるため1列1行多く描画する
        for (int row = 0; row <= rows; ++row) {
            // Each row is drawn shifted up by top % cellHeight, so with top 8 and 16-pixel cells
            // the first row starts 8 pixels above the box.
            final int mapY = wrapY(top + row * cellHeight) / cellHeight;
            for (int column = 0; column <= columns; ++column) {
                final int mapX = wrapX(left + column * cellWidth) / cellWidth;
                final int cell = cells[mapY * wrapColumns + mapX];
                g.drawRegion(tiles, (cell % sheetColumns) * cellWidth,
                        (cell / sheetColumns) * cellHeight, cellWidth,
                        cellHeight, Sprite.TRANS_NONE,
                        x + column * cellWidth - left % cellWidth,
                        y + row * cellHeight - top % cellHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
