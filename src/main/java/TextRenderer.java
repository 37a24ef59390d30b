/*
 * Lays out text as glyph indexes of a BitmapFont with ready-made x offsets, so drawing only loops
 * over stored glyphs. Each set method clears the buffer and appends through appendChars, which
 * caps the count at maxChars and advances width by each glyph's advance. place turns an anchor
 * into the stored x and y, and draw paints each glyph from there, either directly with the font or
 * through a TextStyle. A static char buffer shared by all instances, locked on itself, carries
 * single characters and formatted numbers.
 */
import javax.microedition.lcdui.Graphics;

/**
 * ビットマップフォントで文字列を描画する
 *
 */
public final class TextRenderer implements Drawable {
    final BitmapFont font;

    final int maxChars;

    /**
     * charIndices and charOffsets are parallel arrays: for each drawable glyph, its font index and
     * its x offset from the laid-out start.
     */
    final short[] charIndices;

    final short[] charOffsets;

    int charCount = 0;

    /**
     * Pen position after the last appended character, which is also the total advance reported by
     * getWidth.
     */
    int width = 0;

    TextStyle style = null;

    int x;

    int y;

    /**
     * Shared by every instance under its own lock; its 8 slots cap what setNumber can show.
     */
    private static final char[] digitBuffer = new char[8];

    /**
     * インスタンスを構築する
     * 
     * @param font
     *            使用するフォント
     * @param maxChars
     *            画像に含まれる最大の文字数
     */
    public TextRenderer(BitmapFont font, int maxChars) {
        this.font = font;
        this.maxChars = maxChars;
        charIndices = new short[maxChars];
        charOffsets = new short[maxChars];
    }

    public final TextRenderer setText(String text) {
        return setChars(text.toCharArray());
    }

    public final TextRenderer setChar(char ch) {
        charCount = 0;
        width = 0;
        return appendChar(ch);
    }

    public final TextRenderer setChars(char[] chars) {
        return setCharRange(chars, 0, chars.length);
    }

    public final TextRenderer setCharsWithTabs(char[] chars, int[] tabWidths) {
        return setCharRangeWithTabs(chars, 0, chars.length, tabWidths);
    }

    public final TextRenderer setCharRange(char[] chars, int from, int count) {
        charCount = 0;
        width = 0;
        return appendChars(chars, from, count);
    }

    public final TextRenderer setCharRangeWithTabs(char[] chars, int from,
            int count, int[] tabWidths) {
        if (tabWidths == null) {
            return setCharRange(chars, from, count);
        }
        charCount = 0;
        width = 0;
        int tabIndex = 0;
        int begin = from;
        // Each tab sets the pen to the next tabWidths entry as an absolute position, and then the
        // text before that tab is laid out from it. So "ab\tcd" with {0, 50} puts "ab" at 0 and
        // "cd" at 50, and tabWidths needs one entry per tab plus one for any text after the last
        // tab.
        for (int i = 0, j = from; i < count; ++i, ++j) {
            if (chars[j] == '\t') {
                width = tabWidths[tabIndex++];
                appendChars(chars, begin, j - begin);
                begin = j + 1;
            }
        }
        if (begin < from + count) {
            width = tabWidths[tabIndex];
            appendChars(chars, begin, from + count - begin);
        }
        return this;
    }

    public final TextRenderer appendChar(char ch) {
        // A single character goes through the shared buffer while holding its lock, so concurrent
        // calls cannot overwrite it.
        synchronized (digitBuffer) {
            digitBuffer[0] = ch;
            appendChars(digitBuffer, 0, 1);
        }
        return this;
    }

    private TextRenderer appendChars(char[] chars, int from, int count) {
        // Caps the source characters at the remaining capacity, so charCount never exceeds
        // maxChars. Characters the font lacks (-1) are skipped without advancing, and glyphs that
        // are not drawable advance the pen but take no slot.
        if (charCount + count > maxChars) {
            count = maxChars - charCount;
        }
        for (int i = 0, j = from; i < count; ++i, ++j) {
            final int glyph = font.getGlyphIndex(chars[j]);
            if (glyph != -1) {
                if (font.isDrawable(glyph)) {
                    charIndices[charCount] = (short) glyph;
                    charOffsets[charCount++] = (short) width;
                }
                width += font.advances[glyph];
            }
        }
        return this;
    }

    public final synchronized TextRenderer setNumber(int value) {
        synchronized (digitBuffer) {
            // Digits are written from the right. For a negative value a slot for '-' is added when
            // there is room, and '0' - value % 10 turns the negative remainders into digits, so
            // -45 becomes "-45". With more digits than fit, only the lowest ones are kept.
            charCount = Math.min(countDigits(value), digitBuffer.length);
            if (value >= 0) {
                for (int i = charCount - 1; i >= 0; --i) {
                    digitBuffer[i] = (char) ('0' + (value % 10));
                    value /= 10;
                }
            } else {
                if (charCount < digitBuffer.length) {
                    ++charCount;
                }
                for (int i = charCount - 1; i > 0; --i) {
                    digitBuffer[i] = (char) ('0' - (value % 10));
                    value /= 10;
                }
                digitBuffer[0] = '-';
            }
            setCharRange(digitBuffer, 0, charCount);
        }
        return this;
    }

    public final TextRenderer clear() {
        charCount = 0;
        width = 0;
        style = null;
        return this;
    }

    public final TextRenderer setStyle(TextStyle style) {
        this.style = style;
        return this;
    }

    public final int getWidth() {
        return width;
    }

    public final Drawable place(int x, int y, int anchor) {
        // LEFT, or no horizontal flag, keeps x; HCENTER subtracts half the width rounded up (15
        // gives 8) and RIGHT the whole width. Without BASELINE, TOP and BOTTOM subtract the font's
        // offsets and VCENTER adds half the font height.
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= (width + 1) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= width;
            }
        }
        if ((anchor & Graphics.BASELINE) == 0) {
            if ((anchor & Graphics.TOP) != 0) {
                y -= font.topOffset;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= font.bottomOffset;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y += font.height / 2;
            }
        }
        this.x = x;
        this.y = y;
        return this;
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void draw(Graphics g, int dx, int dy) {
        final int px = dx + x;
        final int py = dy + y;
        if (style != null) {
            for (int i = 0; i < charCount; ++i) {
                style.drawGlyph(font, g, charIndices[i], px + charOffsets[i], py);
            }
        } else {
            for (int i = 0; i < charCount; ++i) {
                font.drawGlyph(g, charIndices[i], px + charOffsets[i], py);
            }
        }
    }

    /**
     * Capacity is how many of the widest characters fit, so 120 pixels of 12-pixel characters
     * gives 10; a maxCharWidth below 1 counts as 1.
     */
    public static TextRenderer create(BitmapFont font, int limitWidth) {
        int maxWidth = font.maxCharWidth;
        if (maxWidth < 1) {
            maxWidth = 1;
        }
        return new TextRenderer(font, limitWidth / maxWidth);
    }

    public static TextRenderer createFrom(BitmapFont font, char[] chars) {
        return new TextRenderer(font, chars.length).setChars(chars);
    }

    public static TextRenderer[] createArray(BitmapFont font, int limitWidth,
            int length) {
        TextRenderer[] renderers = new TextRenderer[length];
        for (int i = 0; i < length; ++i) {
            renderers[i] = create(font, limitWidth);
        }
        return renderers;
    }

    /**
     * The do-while counts zero as one digit, and because division truncates toward zero a negative
     * value counts its digits without the sign, so -45 gives 2.
     */
    private static int countDigits(int value) {
        int count = 0;
        do {
            value /= 10;
            ++count;
        } while (value != 0);
        return count;
    }
}
