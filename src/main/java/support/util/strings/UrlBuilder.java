package support.util.strings;

/**
 * Small string builders for URLs.
 */
public class UrlBuilder {

    /**
     * Appends the id and then the suffix to the builder and returns the text, e.g. a base ending
     * in "playlists/", an id and "?basic=false".
     */
    public static String build(StringBuilder builder, String id, String suffix) {
        return builder.append(id).append(suffix).toString();
    }

    public static StringBuilder of(String start) {
        return new StringBuilder(start);
    }
}
