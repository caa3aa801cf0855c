/*
 * Reads a whole file into memory for callers that need all of its bytes at once.
 */
package cfca.internal.tool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtil {

    private FileUtil() {
    }

    public static byte[] getBytesFromFile(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
