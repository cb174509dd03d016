/*
 * Builds query text by appending prefix-then-value pairs, with each value passed through
 * RequestMacros.urlEncode.
 */
package app.request;

/**
 * Appends URL-encoded query parameters.
 */
public class QueryEncoder {

    /** The value URL-encoded as UTF-8, "" for null. */
    public static String encode(String value) {
        return RequestMacros.urlEncode(value);
    }

    /**
     * The prefix is appended raw, so it must already carry its own separator and "=".
     */
    public static void appendParam(StringBuilder builder, String prefix, String value) {
        builder.append(prefix).append(encode(value));
    }
}
