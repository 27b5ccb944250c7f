package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable slash-separated path, such as a file path in a tree or a directory name. Equal when
 * the texts are equal.
 */
public final class Settings {

    @NotNull
    private final String text;

    private Settings(@NotNull String text) {
        this.text = text;
    }

    @NotNull
    public static Settings of(@NotNull String text) {
        return new Settings(text);
    }

    @NotNull
    public String get() {
        return text;
    }

    @NotNull
    public String getDefault() {
        return text;
    }

    /**
     * For example, "a/b/c" gives {"a","b","c"}.
     */
    @NotNull
    public String[] getElements() {
        return text.split("/");
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Settings && ((Settings) obj).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
