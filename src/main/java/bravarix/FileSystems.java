package bravarix;

import org.eclipse.jgit.util.FS;

final class FileSystems {

    /**
     * The file system JGit detects for this machine.
     */
    static final FS DEFAULT = FS.DETECTED;
}
