/*
 * Plays a channel-driven sprite animation over an optional scrolling TileLayer. The constructor
 * reads a sprite atlas: frame rectangles plus either a ready Image or palette-indexed pixels,
 * which buildImages expands into two RGB images. load and readData read a bit stream per
 * animation, and each channel's state lives in fixed 32-entry arrays. setVariant chooses the start
 * point and resets every channel, and each update call advances every channel by one tick, follows
 * the channel marked END_VALUE as the scroll target and moves the layer. draw then paints the
 * layer and each channel's current frame, shifted by the scroll.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 圧縮されたデータから再生されるスプライトアニメーション
 *
 */
public final class SpriteAnimation implements Drawable {
    /**
     * 無変化を表す定数
     */
    public static int NO_VALUE = -1;

    /**
     * このチャネルの座標をスクロールの目標とすることを表す定数
     */
    public static int END_VALUE = -2;

    /**
     * このアニメーションを表示する領域の幅
     */
    private final int viewWidth;

    /**
     * このアニメーションを表示する領域の高さ
     */
    private final int viewHeight;

    /**
     * このアニメーションが存在する背景レイヤ
     */
    private TileLayer layer;

    /**
     * スプライトの数
     */
    protected final int frameCount;

    /**
     * それぞれのスプライトが存在する領域のX座標
     */
    protected final short[] frameX;

    /**
     * それぞれのスプライトが存在する領域のY座標
     */
    protected final short[] frameY;

    /**
     * それぞれのスプライトの幅
     */
    protected final byte[] frameWidth;

    /**
     * それぞれのスプライトの高さ
     */
    protected final byte[] frameHeight;

    /**
     * アニメーションで使用する画像
     */
    protected final Image image;

    /**
     * このアニメーションで使用するチャネルの数（同時に変化させることのできるスプライトの数)
     */
    private static final int MAX_CHANNELS = 32;

    /** それぞれのチャネルで変化させるべきバリエーションの数 */
    private static final int MAX_VARIANTS = 8;

    /**
     * それぞれのチャネルで使用しているスプライトの番号。NO_VALUEの場合、該当するチャネルでは変化を行っていない。
     */
    private final int[] channelFrame = new int[MAX_CHANNELS];

    /**
     * それぞれのチャネルで使用しているスプライトのX座標
     */
    private final int[] channelX = new int[MAX_CHANNELS];

    /**
     * それぞれのチャネルで使用しているスプライトのY座標
     */
    private final int[] channelY = new int[MAX_CHANNELS];

    /**
     * このアニメーションで使用されているチャネルの数
     */
    private int activeCount = 0;

    /**
     * このアニメーションが表示されているターゲットのX座標
     */
    private int targetX;

    /**
     * このアニメーションが表示されているターゲットのY座標
     */
    private int targetY;

    /**
     * アニメーション全体のx座標のオフセット
     */
    private int scrollX;

    /**
     * アニメーション全体のy座標のオフセット
     */
    private int scrollY;

    /**
     * 現在選択されているバリアントの番号
     */
    private int selectedIndex = -1;

    /**
     * 圧縮されたデータ本体
     */
    private byte[] data = new byte[3072 << 2];

    /**
     * 圧縮されたデータの各チャネルにおける開始地点
     */
    private int[] dataStart = new int[MAX_CHANNELS];

    /**
     * バリアントの数
     */
    private int variantCount;

    /**
     * 各バリアントが反映される時間の長さ
     */
    private int[] durations = new int[MAX_VARIANTS];

    /**
     * 各チャネルにおける各バリアントの開始ビット位置
     */
    private int[][] variantTable = new int[MAX_CHANNELS][MAX_VARIANTS];

    /**
     * それぞれのチャネルが変化を行っている残り時間
     */
    private int[] durationCounter = new int[MAX_CHANNELS];

    /**
     * それぞれのチャネル用のスプライトインデックス読み取りで設定するバイアス
     */
    private int[] frameBase = new int[MAX_CHANNELS];

    /**
     * それぞれのチャネルがスプライトインデックスを読み取る際に必要なbit数
     */
    private int[] frameBits = new int[MAX_CHANNELS];

    /**
     * それぞれのチャネルがx/y座標を読み取る際に必要なbit数
     */
    private int[] positionBits = new int[MAX_CHANNELS];

    /**
     * それぞれのチャネルにおいて読み取り途中のビットを保持するバッファ
     */
    private int[] bitBuffer = new int[MAX_CHANNELS];

    /**
     * それぞれのチャネルにおいて読み取り場所のbit位置
     */
    private int[] bitPos = new int[MAX_CHANNELS];

    /**
     * それぞれのチャネルにおいて読み取り場所のインデックス
     */
    private int[] dataPos = new int[MAX_CHANNELS];

    /**
     * それぞれのチャネルで繰り返す回数
     */
    private int[] repeatCount = new int[MAX_CHANNELS];

    /** このアニメーションが圧縮された状態であるかどうか */
    private final boolean packed;

    /** この画像の幅：Pixel数 */
    private final int width;

    /** この画像の高さ：Pixel数 */
    private final int height;

    /**
     * 圧縮されている場合のパレット
     */
    private final int[] palette;

    /**
     * 圧縮されている場合のピクセルデータ
     */
    private final byte[] pixels;

    /** アニメーションで使用する画像(A) */
    private Image bitmapA;

    /** アニメーションで使用する画像(B) */
    private Image bitmapB;

    /**
     * ARGB pixels of a packed atlas: pixel indexes below 13356 go to pixelsA, and the rest go to
     * pixelsB at index minus 13356; decodePixels fills them and buildImages wraps them as bitmapA
     * and bitmapB.
     */
    int[] pixelsA;
    int[] pixelsB;

    /**
     * このアニメーションのリソース名
     */
    private String resourceName = null;

    /**
     * Class used to open resources in load. If the lookup of "SpriteAnimation" by name fails, the
     * class of Object is used instead.
     */
    static final Class ownerClass;

    static {
        Class owner;
        try {
            owner = Class.forName("SpriteAnimation");
        } catch (ClassNotFoundException e) {
            owner = Object.class;
        }
        ownerClass = owner;
    }

    /**
     * インスタンスを構築する
     *
     * @param viewWidth この画像を表示する領域の幅
     * @param viewHeight この画像を表示する領域の高さ
     * @param layer 表示される背景レイヤ
     * @param input 画像本体を構成するデータ
     *
     * @throws IOException 画像ファイルの取得に失敗した場合
     */
    protected SpriteAnimation(int viewWidth, int viewHeight, TileLayer layer,
            DataInput input) throws IOException {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.layer = layer;

        // The frame table is a count followed by one packed int per frame.
        this.frameCount = input.readUnsignedShort();
        this.frameX = new short[this.frameCount];
        this.frameY = new short[this.frameCount];
        this.frameWidth = new byte[this.frameCount];
        this.frameHeight = new byte[this.frameCount];
        for (int i = 0; i < this.frameCount; ++i) {
            // Bits 0-8 hold x, 9-17 y, 18-24 width and 25-31 height, so x=3, y=2, width 16, height
            // 8 is stored as 3 | 2<<9 | 16<<18 | 8<<25; width and height of up to 127 still fit
            // the signed byte arrays.
            int xy = input.readInt();
            this.frameX[i] = (short) ((xy >> 0) & 0x01FF);
            this.frameY[i] = (short) ((xy >> 9) & 0x01FF);
            this.frameWidth[i] = (byte) ((xy >> 18) & 0x007F);
            this.frameHeight[i] = (byte) ((xy >> 25) & 0x007F);
        }
        // Each of the low six mask bits marks one block of frameCount bytes, and this class skips
        // every such block.
        int numDataUnitsMask = input.readUnsignedByte();
        for (int i = 0; i < 6; ++i) {
            if ((numDataUnitsMask & (1 << i)) != 0) {
                input.skipBytes(this.frameCount);
            }
        }
        // A flag of 1 selects the palette-indexed format; any other value reads a ready Image
        // through BitmapFont.readImage and leaves width, height, palette and pixels empty.
        packed = (input.readUnsignedByte() == 1);
        if (packed) {
            this.image = null;
            this.width = input.readUnsignedShort();
            this.height = input.readUnsignedShort();
            // ピクセルは先頭13356個とそれ以降の2枚の画像に分けて保持する
            pixelsA = new int[13356];
            pixelsB = new int[12726];
            this.palette = SpriteAnimation.readPalette(input);
            // One byte per pixel, each an index into the palette, in row-major order across the
            // whole atlas.
            this.pixels = new byte[this.width * this.height];
            input.readFully(this.pixels);
            buildImages(this.palette);
        } else {
            this.image = BitmapFont.readImage(input);
            this.width = 0;
            this.height = 0;
            this.palette = null;
            this.pixels = null;
        }
    }

    /**
     * パレットのデータを読み取る
     *
     * @param input ファイルデータ
     * @return 読み取ったパレットデータ
     * @throws IOException 読み取りに失敗した場合
     */
    private static int[] readPalette(DataInput input) throws IOException {
        // The first byte is the entry count minus one, so 0 gives one entry and 255 gives 256, and
        // each entry is three bytes of red, green and blue. Entry 0 gets alpha 0 and draws
        // transparent, while every other entry is opaque.
        int[] palette = new int[input.readUnsignedByte() + 1];
        for (int i = 0; i < palette.length; ++i) {
            palette[i] = (i != 0 ? 0xFF000000 : 0x00000000)
                    | (input.readUnsignedByte() << 16)
                    | (input.readUnsignedByte() << 8)
                    | (input.readUnsignedByte() << 0);
        }
        return palette;
    }

    /**
     * アニメーションのデータを読み取る
     *
     * @param resourceName 読込元のリソース名
     *
     * @throws IOException 画像データの取得に失敗した場合
     */
    public final void load(String resourceName) throws IOException {
        // Loading the same name again skips reading and only restarts from the default start point
        // through setVariant(-1).
        if (this.resourceName != null && this.resourceName.equals(resourceName)) {
            setVariant(-1);
        } else {
            DataInputStream dis = new DataInputStream(
            ownerClass.getResourceAsStream(resourceName));
            readData(dis);
            dis.close();
        }
        this.resourceName = resourceName;
    }

    /**
     * 画像ファイルのデータを読み取る
     *
     * @param input 画像ファイルデータ
     * @throws IOException 取得に失敗した場合
     */
    private void readData(DataInput input) throws IOException {
        // Layout: a channel count, a variant count, one 16-bit duration per variant, then for each
        // channel a 16-bit byte start and one 16-bit bit offset per variant, then a 16-bit length
        // and that many stream bytes. The file must not declare more than 32 channels or 8
        // variants, the sizes of the fixed arrays.
        activeCount = input.readUnsignedByte();
        variantCount = input.readUnsignedByte();
        for (int i = 0; i < variantCount; ++i) {
            this.durations[i] = input.readUnsignedShort();
        }
        for (int i = 0; i < activeCount; ++i) {
            this.dataStart[i] = input.readUnsignedShort();
            for (int j = 0; j < variantCount; ++j) {
                this.variantTable[i][j] = input.readUnsignedShort();
            }
        }
        int dataSize = input.readUnsignedShort();
        input.readFully(this.data, 0, dataSize);
        // Restarts at the default start point; load sets resourceName again after this returns.
        setVariant(-1);
        this.resourceName = null;
    }

    /**
     *
     * @see Drawable#getWidth()
     */
    public final int getWidth() {
        // Reports the view width, not the atlas width.
        return viewWidth;
    }

    /**
     *
     * @see Drawable#place(int, int, int)
     */
    public final Drawable place(int x, int y, int anchor) {
        // The position is not stored, and drawing uses only the offsets passed to draw.
        return this;
    }

    /**
     * パレットを適用して描画用の画像を作り直す
     *
     * @param palette 優先して使用するパレット
     */
    public final void buildImages(int[] palette) {
        // Expands the whole atlas, then wraps pixelsA as an image 106 rows high and pixelsB as one
        // 101 rows high. An exception while creating them is swallowed, and any bitmap not yet
        // replaced keeps its old image.
        decodePixels(palette, 0, 0, width, height);
        try {
            bitmapA = Image.createRGBImage(pixelsA, width, 106, true);
            bitmapB = Image.createRGBImage(pixelsB, width, 101, true);
        } catch (Exception e) {
        }
    }

    /**
     * 指定された領域のピクセルをパレットで展開する
     *
     * @param palette 優先して使用するパレット。範囲外の色は元のパレットを使用する
     * @param x 領域のX座標
     * @param y 領域のY座標
     * @param width 領域の幅
     * @param height 領域の高さ
     */
    private void decodePixels(int[] palette, int x, int y, int width,
            int height) {
        if (!packed) {
            throw new IllegalStateException();
        }
        // A null palette counts as length 0, so every pixel uses the atlas's own palette;
        // otherwise indexes below the override's length use the override, so with a 4-entry
        // override, pixel value 6 still comes from this.palette[6].
        int paletteLength = (palette != null ? palette.length : 0);
        // pixel walks the region row by row, and after each row it skips this.width - width pixels
        // to the next row's start. For example, an atlas 100 wide and a region 10 wide at (5, 2)
        // starts at 205, ends the row at 215 and continues at 305.
        int pixel = y * this.width + x;
        for (int yy = height; --yy >= 0; pixel += this.width - width) {
            for (int xx = width; --xx >= 0; ++pixel) {
                int index = this.pixels[pixel] & 0xFF;
                if (index < paletteLength) {
                    if (pixel < 13356) {
                        pixelsA[pixel] = palette[index];
                    } else {
                        pixelsB[pixel - 13356] = palette[index];
                    }
                } else if (pixel < 13356) {
                    pixelsA[pixel] = this.palette[index];
                } else {
                    pixelsB[pixel - 13356] = this.palette[index];
                }
            }
        }
    }

    /**
     * パレットをコピーする
     *
     * @param palette コピー先。nullの場合は新たに作成
     * @return コピーされたパレット
     */
    public final int[] copyPalette(int[] palette) {
        // Copies the smaller of the two lengths; a null target gets a new array of full size, and
        // an unpacked animation returns null without touching the argument.
        if (packed) {
            int length = this.palette.length;
            if (palette == null) {
                palette = new int[length];
            } else if (palette.length < length) {
                length = palette.length;
            }
            for (int i = 0; i < length; i++) {
                palette[i] = this.palette[i];
            }
            return palette;
        } else {
            return null;
        }
    }

    /**
     * チャネルを変化の開始状態にする
     *
     * @param channel 変化させるチャネル
     */
    private void initChannel(int channel) {
        // Each channel's stream starts with a 22-bit header read below: a 10-bit duration, then
        // 4-bit frame base, frame bit width and position bit width. The channel then starts with
        // no frame at (0, 0).
        dataPos[channel] = dataStart[channel];
        bitBuffer[channel] = 0;
        bitPos[channel] = 0;
        durationCounter[channel] = readBits(channel, 10);
        frameBase[channel] = readBits(channel, 4);
        frameBits[channel] = readBits(channel, 4);
        positionBits[channel] = readBits(channel, 4);
        channelFrame[channel] = NO_VALUE;
        channelX[channel] = 0;
        channelY[channel] = 0;
        repeatCount[channel] = 0;

        // With a variant selected, the table entry shifted right by 3 moves the byte position past
        // the header, the byte before the new position is reloaded into the buffer, and entry & 7
        // further bits are discarded. The variant's duration then replaces the header's, so an
        // entry of 21 moves 2 bytes on and discards 5 bits.
        if (selectedIndex >= 0) {
            final int variant = variantTable[channel][selectedIndex];
            dataPos[channel] += variant >> 3;

            if (dataPos[channel] > 0) {
                bitBuffer[channel] = (data[dataPos[channel] - 1] & 0xFF);
            }
            readBits(channel, variant & 7);
            durationCounter[channel] = durations[selectedIndex];
        }
    }

    /**
     * このアニメーションの状態をリセットし、再び動作可能な状態にする
     */
    private void restart() {
        // After resetting channels, layer and target, one non-looping update runs so the first
        // commands and the scroll apply at once.
        for (int i = 0; i < activeCount; ++i) {
            initChannel(i);
        }
        if (layer != null) {
            layer.reset();
        }
        targetY = targetX = 0;
        update(false);
    }

    /**
     * 使用するバリエーションを設定する
     *
     * @param variant バリエーションの番号
     */
    public final void setVariant(int variant) {
        // A value at or above variantCount is ignored and the old selection kept, but the
        // animation still restarts; any negative value selects the header defaults.
        if (variant < variantCount) {
            selectedIndex = variant;
        }
        restart();
    }

    /**
     * 特定のチャネルの状態をアップデートする
     *
     * @param channel アップデートするチャネル
     * @param loop ループする場合はtrue
     * @return 変化を終えていればtrue、まだ行っていればfalse
     */
    private boolean updateChannel(int channel, boolean loop) {
        // The counter is decremented even when already zero, so it keeps falling below zero and a
        // finished channel stays finished. A counter of 1 runs one last tick and then reports
        // true. With loop set, a finished channel restarts and runs its first tick in the same
        // call.
        if (durationCounter[channel]-- > 0) {
            if (repeatCount[channel] > 0) {
                --repeatCount[channel];
            } else {
                // A 4-bit command whose low two bits are zero is a wait: mode >> 2 of 1, 2 or 3
                // reads a 4-, 6- or 10-bit count of further idle ticks, and 0 idles this tick
                // only. For example, mode 8 reads 6 bits.
                final int mode = readBits(channel, 4);
                if ((mode & 3) == 0) {
                    switch (mode >> 2) {
                    case 1:
                        repeatCount[channel] = readBits(channel, 4);
                        break;
                    case 2:
                        repeatCount[channel] = readBits(channel, 6);
                        break;
                    case 3:
                        repeatCount[channel] = readBits(channel, 10);
                        break;
                    default:
                        break;
                    }
                } else {
                    // Bit 0 changes the frame. With bit 2 clear it adds a signed 4-bit step (-8 to
                    // 7); with bit 2 set it reads frameBits bits and subtracts frameBase. The
                    // result may be negative, and END_VALUE marks the scroll target.
                    if ((mode & 1) != 0) {
                        if ((mode & 4) == 0) {
                            channelFrame[channel] += readSignedBits(channel, 4);
                        } else {
                            channelFrame[channel] = readBits(channel,
                                    frameBits[channel])
                                    - frameBase[channel];
                        }
                    }
                    // Bit 1 moves the sprite. With bit 3 clear it adds signed 4-bit deltas to x
                    // and y; with bit 3 set it reads absolute positionBits-wide values for x, then
                    // y.
                    if ((mode & 2) != 0) {
                        if ((mode & 8) == 0) {
                            channelX[channel] += readSignedBits(channel, 4);
                            channelY[channel] += readSignedBits(channel, 4);
                        } else {
                            channelX[channel] = readBits(channel,
                                    positionBits[channel]);
                            channelY[channel] = readBits(channel,
                                    positionBits[channel]);
                        }
                    }
                }
            }
        } else if (loop) {
            initChannel(channel);
            updateChannel(channel, false);
        }
        return durationCounter[channel] <= 0;
    }

    /**
     * アニメーションの状態をアップデートする
     *
     * @param loop ループする場合はtrue
     * @return 変化を終えていればtrue、まだ行っていればfalse
     */
    public final boolean update(boolean loop) {
        // Reports true as soon as any one channel has ended, not only when all have.
        boolean finished = false;
        for (int i = 0; i < activeCount; i++) {
            finished |= updateChannel(i, loop);
            // Because END_VALUE is negative, such a channel is never drawn, but its position
            // becomes the camera target; if several channels carry it, the last one wins.
            if (channelFrame[i] == END_VALUE) {
                targetX = this.channelX[i];
                targetY = this.channelY[i];
            }
        }
        // Centers the view on the target and clamps only at zero. With a view 240 wide, a target
        // at 100 gives -20, which becomes 0, and a target at 300 gives 180.
        scrollX = targetX - (viewWidth >> 1);
        scrollY = targetY - (viewHeight >> 1);
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (layer != null) {
            layer.moveOrigin(scrollX, scrollY);
        }
        return finished;
    }

    /**
     * スプライトを描画する
     *
     * @param g 描画対象
     * @param frame スプライトの番号
     * @param x 描画X座標
     * @param y 描画Y座標
     * @param offsetX 表示領域のX座標
     * @param offsetY 表示領域のY座標
     */
    private void drawFrame(Graphics g, int frame, int x, int y, int offsetX,
            int offsetY) {
        x += offsetX;
        y += offsetY;
        if (packed) {
            // The frame's top-left pixel decides which image holds it. Frames in bitmapB are read
            // 106 rows higher, because bitmapB begins after bitmapA's 106 rows. Exceptions while
            // drawing are swallowed.
            int off = frameY[frame] * width + frameX[frame];
            try {
                if (off < 13356) {
                    g.drawRegion(bitmapA, frameX[frame], frameY[frame],
                            frameWidth[frame], frameHeight[frame],
                            Sprite.TRANS_NONE, x, y, 0);
                } else {
                    g.drawRegion(bitmapB, frameX[frame],
                            frameY[frame] - 106, frameWidth[frame],
                            frameHeight[frame], Sprite.TRANS_NONE, x, y, 0);
                }
            } catch (Exception e) {
            }
        } else {
            g.drawRegion(image, frameX[frame], frameY[frame], frameWidth[frame],
                    frameHeight[frame], Sprite.TRANS_NONE, x, y, 0);
        }
    }

    /**
     * アニメーションを描画する
     *
     * @param g 描画対象
     * @param offsetX 表示領域のX座標
     * @param offsetY 表示領域のY座標
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        if (layer != null) {
            layer.draw(g, offsetX, offsetY);
        }
        for (int i = 0; i < activeCount; ++i) {
            // Frames below zero are skipped: NO_VALUE, END_VALUE and any negative result of a
            // frame command.
            if (channelFrame[i] >= 0) {
                drawFrame(g, channelFrame[i], channelX[i] - scrollX, channelY[i]
                        - scrollY, offsetX, offsetY);
            }
        }
    }

    /**
     * 圧縮されたデータを読み取る
     *
     * @param channel 読み取る対象のチャネル
     * @param count 読み取るbit数
     * @return 読み取ったデータ
     */
    private int readBits(int channel, int count) {
        // Reads most significant bit first: whole bytes are shifted into the buffer until at least
        // count bits are pending, then the top count pending bits are returned. With count at most
        // 24, at most 31 bits are ever pending, so the masked result stays correct. For example,
        // from byte 0xA5, two 4-bit reads return 10 and then 5, and a count of 0 returns 0.
        if (count < 0 || count > 24) {
            throw new IllegalArgumentException();
        }
        while (bitPos[channel] < count) {
            bitBuffer[channel] <<= 8;
            bitBuffer[channel] |= data[dataPos[channel]++] & 0xFF;
            bitPos[channel] += 8;
        }
        bitPos[channel] -= count;
        return bitBuffer[channel] >> bitPos[channel] & ((1 << count) - 1);
    }

    /**
     * 圧縮されたデータを読み取る（Signed）
     *
     * @param channel 読み取る対象のチャネル
     * @param count 読み取るbit数
     * @return 読み取ったデータ
     */
    private int readSignedBits(int channel, int count) {
        final int value = readBits(channel, count);
        // Two's complement on count bits, which must be at least 1; a 4-bit 14 becomes 14 - 16 =
        // -2.
        if ((value & (1 << (count - 1))) != 0) {
            return value - (1 << count);
        }
        return value;
    }
}
