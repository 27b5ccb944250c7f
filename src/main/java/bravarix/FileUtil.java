package bravarix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class FileUtil {

    static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    static void delete(File file) throws IOException {
        Files.delete(file.toPath());
    }

    /**
     * A file that cannot be deleted is left as it is.
     */
    static void deleteSilently(File file) {
        file.delete();
    }
}
