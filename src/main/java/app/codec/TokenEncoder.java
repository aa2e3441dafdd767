/*
 * Turns a long token into a string by passing it, with the shared symbols array, to
 * LongCodec.encode.
 */
package app.codec;

public class TokenEncoder {
    /**
     * Public array, so other code can change the entries encode passes on.
     */
    public static final String[] symbols = {
        "",
        ""
    };
    
    public static String encode(long token) {
        return LongCodec.encode(token, symbols);
    }
}
