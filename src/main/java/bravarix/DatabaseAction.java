/*
 * An action that reads nodes through a DatabaseView and may fail with IOException.
 */
package bravarix;

import java.io.IOException;

public interface DatabaseAction {
    void run(DatabaseView view) throws IOException;
}
