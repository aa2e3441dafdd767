package app.codec;

public class LongCodec {
    // Writes the token as unsigned digits in base symbols.length, most significant first
    public static String encode(long token, String[] symbols) {
        StringBuilder out = new StringBuilder();
        do {
            out.insert(0, symbols[(int) Long.remainderUnsigned(token, symbols.length)]);
            token = Long.divideUnsigned(token, symbols.length);
        } while (token != 0);
        return out.toString();
    }
}
