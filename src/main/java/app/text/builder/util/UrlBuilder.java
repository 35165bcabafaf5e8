package app.text.builder.util;

/**
 * Joins strings.
 */
public class UrlBuilder {

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
