/*
 * Makes an Owner from the author of a JGit commit, using the name and email address of its
 * PersonIdent.
 */
package bravarix;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;

final class Owners {

    @NotNull
    static Owner fromCommit(@NotNull RevCommit commit) {
        final PersonIdent author = commit.getAuthorIdent();
        return new Owner(author.getName(), author.getEmailAddress());
    }
}
