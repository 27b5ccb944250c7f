package bravarix;

import org.jetbrains.annotations.NotNull;

final class LabelFactory {

    /**
     * @return The label text shown for the name.
     */
    @NotNull
    static String label(final @NotNull String name) {
        return name;
    }
}
