/*
 * Provides the base for a tiled background that covers a width by height region and wraps around a
 * wrapWidth by wrapHeight area. Tile size is read from Config when the class loads, and the
 * constructor rounds the region up to whole columns and rows. readMap decodes a map from a stream,
 * passes each cell to the subclass through setCell and then resets the scroll state. Subclasses
 * supply setCell, moveOrigin and draw, and the wrap helpers, scroll and place here serve them.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * タイルで構成される背景レイヤ
 * 
 */
public abstract class TileLayer implements Drawable {
    /** タイルの幅：Pixel数 */
    public static final int cellWidth = Config.getInt(2);

    /** タイルの高さ：Pixel数 */
    public static final int cellHeight = Config.getInt(3);

    /** タイルが展開されている領域の幅：Pixel数 */
    protected final int wrapWidth;

    /** タイルが展開されている領域の高さ：Pixel数 */
    protected final int wrapHeight;

    /** この背景が存在する領域の幅：Pixel数 */
    protected final int width;

    /** この背景が存在する領域の高さ：Pixel数 */
    protected final int height;

    /** この背景が存在する領域のセル数 */
    protected final int columns;

    /** この背景が存在する領域のセル数 */
    protected final int rows;

    /** 描画開始位置のx座標 */
    protected int originX = 0;

    /** 描画開始位置のy座標 */
    protected int originY = 0;

    /** 描画終了位置のx座標 */
    protected int scrollX = 0;

    /** 描画終了位置のy座標 */
    protected int scrollY = 0;

    /** この背景が存在する場所のx座標 */
    protected int positionX = 0;

    /** この背景が存在する場所のy座標 */
    protected int positionY = 0;

    /** タイル圧縮されたデータ。セルの組み合わせパターン */
    private short[] cells = null;

    /**
     * インスタンスを構築する
     * 
     * @param wrapWidth
     *            タイルが展開されている領域の幅：Pixel数
     * @param wrapHeight
     *            タイルが展開されている領域の高さ：Pixel数
     * @param width
     *            この背景が存在する領域の幅：Pixel数
     * @param height
     *            この背景が存在する領域の高さ：Pixel数
     */
    public TileLayer(int wrapWidth, int wrapHeight, int width, int height) {
        this.wrapWidth = wrapWidth;
        this.wrapHeight = wrapHeight;
        this.width = width;
        this.height = height;

        // Rounds up so a partial tile at the edge gets its own column, so 100 pixels of 16-pixel
        // tiles gives 7; rows follow the same rule.
        int column = width / cellWidth;
        if (width % cellWidth != 0) {
            ++column;
        }
        this.columns = column;

        int row = height / cellHeight;
        if (height % cellHeight != 0) {
            ++row;
        }
        this.rows = row;
    }

    /**
     * タイルパターンを読み取る
     * 
     * @param input
     *            ファイルデータ
     * @throws IOException
     *             シグネチャが不正な場合や読み取りに失敗した場合
     */
    public final void readMap(DataInput input) throws IOException {
        // Layout: a 16-bit signature, byte counts of columns and rows, and a configuration byte.
        // These map counts are local and may differ from the layer's columns and rows.
        int signature = input.readUnsignedShort();
        if (signature != 0xB17E) {
            throw new IOException();
        }
        int columns = input.readUnsignedByte();
        int rows = input.readUnsignedByte();
        int configuration = input.readByte();
        // Configuration 2 first reads a table of up to 255 16-bit patterns. Each cell is then one
        // byte indexing that table, while configuration 0 stores each cell as one byte and 1 as
        // one unsigned short; any other value reads no cells and sets none.
        if (configuration == 2) {
            int numCells = input.readUnsignedByte();
            // The table is reused when it is already large enough.
            if (cells == null || cells.length < numCells) {
                cells = new short[numCells];
            }
            for (int i = 0; i < numCells; i++) {
                cells[i] = input.readShort();
            }
        }
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < columns; ++x) {
                int cell;
                switch (configuration) {
                case 0:
                    cell = input.readUnsignedByte();
                    break;
                case 1:
                    cell = input.readUnsignedShort();
                    break;
                case 2:
                    // Masking makes the signed short an unsigned pattern index, so a stored -1
                    // becomes 65535.
                    cell = cells[input.readUnsignedByte()] & 0xFFFF;
                    break;
                default:
                    continue;
                }
                setCell(x, y, cell);
            }
        }
        // Runs after every cell is set so the view starts from the origin again; subclasses may
        // override reset.
        reset();
    }

    /**
     * パターンを設定する
     * 
     * @param column
     *            位置のセルのX座標
     * @param row
     *            位置のセルのY座標
     * @param cell
     *            パターンのインデックス
     */
    protected abstract void setCell(int column, int row, int cell);

    /**
     * X座標をワーピングする
     * 
     * @param x
     *            X座標
     * @return ワーピングされたX座標
     */
    protected final int wrapX(int x) {
        // Java's % keeps the sign of x, so a negative remainder is shifted up. With wrapWidth 256,
        // -10 becomes 246 and 300 becomes 44.
        x %= wrapWidth;
        if (x < 0) {
            x += wrapWidth;
        }
        return x;
    }

    /**
     * Y座標をワーピングする
     * 
     * @param y
     *            Y座標
     * @return ワーピングされたY座標
     */
    protected final int wrapY(int y) {
        y %= wrapHeight;
        if (y < 0) {
            y += wrapHeight;
        }
        return y;
    }

    /**
     * このレイヤの状態をリセットする
     */
    public void reset() {
        originX = 0;
        originY = 0;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * このレイヤをスクロールする
     * 
     * @param dx
     *            スクロールする幅
     * @param dy
     *            スクロールする高さ
     */
    public final void scroll(int dx, int dy) {
        // A zero move skips moveOrigin entirely.
        if (dx != 0 || dy != 0) {
            moveOrigin(originX + dx, originY + dy);
        }
    }

    /**
     * レイヤを移動させる原点を移動させる
     * 
     * @param x
     *            移動先の原点のx座標
     * @param y
     *            移動先の原点のy座標
     */
    public abstract void moveOrigin(int x, int y);

    /**
     * @see Drawable#getWidth()
     */
    public final int getWidth() {
        return width;
    }

    /**
     * この背景が存在する領域の高さを返す
     */
    public final int getHeight() {
        return height;
    }

    /**
     * @see Drawable#place(int, int, int)
     */
    public final Drawable place(int x, int y, int anchor) {
        // The default point is the top-left corner: HCENTER or RIGHT move x left by half or all of
        // the width, and VCENTER or BOTTOM move y up likewise. BASELINE alone leaves y as given,
        // so HCENTER at x=120 with width 100 places the layer at 70.
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            }
        }
        if ((anchor & Graphics.TOP) == 0) {
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= height / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }
        }
        positionX = x;
        positionY = y;
        return this;
    }

    /** スクリーン上（Canvasの）指定位置にレンダリングを行う */
    public abstract void draw(Graphics g, int x, int y);
}
