/*
 * Parses a text resource once, during class initialization, into one int per line, and returns
 * values by line index. Each value is an optional leading minus followed by leading digits; the
 * rest of the line is skipped as a description.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * 設定リソースから一度だけ読み取られる設定値
 *
 */
public final class Config {
    /** 設定値。各行の先頭の整数が1つの値になる */
    private static final int[] values = read("/config.txt");

    private Config() {
    }

    /**
     * 設定値を返す
     *
     * @param index 設定値の番号（行番号、0から）
     */
    public static int getInt(int index) {
        // An index past the last line throws ArrayIndexOutOfBoundsException.
        return values[index];
    }

    /**
     * The array grows by one at every newline and once more at end of input. "12 speed\n-3\n"
     * therefore gives {12, -3, 0}, and a line starting with a space or letter gives 0. A '\r' only
     * ends the number.
     */
    private static int[] read(String name) {
        int[] result = new int[0];
        try {
            final InputStream in = Config.class.getResourceAsStream(name);
            int value = 0;
            int sign = 1;
            boolean number = true;
            for (int c = in.read(); ; c = in.read()) {
                if (c == -1 || c == '\n') {
                    final int[] grown = new int[result.length + 1];
                    System.arraycopy(result, 0, grown, 0, result.length);
                    grown[result.length] = sign * value;
                    result = grown;
                    if (c == -1) {
                        break;
                    }
                    value = 0;
                    sign = 1;
                    number = true;
                } else if (number && c == '-' && value == 0) {
                    sign = -1;
                } else if (number && c >= '0' && c <= '9') {
                    value = value * 10 + (c - '0');
                } else {
                    // 数値の後ろは説明として読み飛ばす
                    number = false;
                }
            }
            in.close();
        } catch (IOException e) {
            // The exception escapes the static initializer, so the first use of Config fails with
            // ExceptionInInitializerError.
            throw new RuntimeException(name);
        }
        return result;
    }
}
