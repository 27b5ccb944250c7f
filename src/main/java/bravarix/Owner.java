/*
 * Holds an author's name and email as two strings, set once through the package-private
 * constructor that Owners calls.
 */
package bravarix;

import org.jetbrains.annotations.NotNull;

/**
 * The author of a commit.
 */
public final class Owner {

    @NotNull
    private final String name;

    @NotNull
    private final String email;

    Owner(@NotNull String name, @NotNull String email) {
        this.name = name;
        this.email = email;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getEmail() {
        return email;
    }
}
