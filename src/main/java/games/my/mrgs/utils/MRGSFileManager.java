package games.my.mrgs.utils;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Files the SDK keeps in the app's private storage.
 */
public final class MRGSFileManager {

    private MRGSFileManager() {
    }

    /** The SDK's folder, with a trailing separator. */
    public static String getPastboardPath() {
        final File dir = new File(MRGService.getAppContext().getFilesDir(), "mrgs");
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    /** The file's bytes, or null when it can't be read. */
    @Nullable
    public static byte[] readFile(String path) {
        try {
            final File file = new File(path);
            return file.exists() ? Files.readAllBytes(file.toPath()) : null;
        } catch (Exception e) {
            MRGSLog.error("MRGSFileManager: couldn't read " + path, e);
            return null;
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            MRGSLog.error("MRGSFileManager: couldn't write " + path, e);
            return false;
        }
    }
}
