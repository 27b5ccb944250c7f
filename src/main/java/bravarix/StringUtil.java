package bravarix;

import org.jetbrains.annotations.Nullable;

final class StringUtil {

    /**
     * Trims the text and gives null for a null or blank one.
     */
    @Nullable
    static String trimToNull(@Nullable String text) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
