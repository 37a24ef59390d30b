import javax.microedition.lcdui.Graphics;

/**
 * 画面に配置して描画できるもの
 *
 */
public interface Drawable {
    /**
     * 幅を返す
     *
     * @return 幅：Pixel数
     */
    int getWidth();

    /**
     * アンカーを指定して配置する
     *
     * @param x X座標
     * @param y Y座標
     * @param anchor Graphicsのアンカー
     * @return このインスタンス
     */
    Drawable place(int x, int y, int anchor);

    /**
     * 配置した位置に描画する
     *
     * @param g 描画対象
     * @param x 描画位置のX方向のオフセット
     * @param y 描画位置のY方向のオフセット
     */
    void draw(Graphics g, int x, int y);
}
