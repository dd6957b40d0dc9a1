package in.qualelix.assessmate.Handlers;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Response files are kept in one folder per assessment under the app's files folder.
 */
public class StorageHandler {

    // An assessment is not started with less free space than this.
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    public boolean isEnoughMemoryAvailable() {
        // Android points java.io.tmpdir at the app's cache folder, on the same storage as the files
        // folder. Environment.getDataDirectory() would name /data, which is missing under Robolectric.
        return new File(System.getProperty("java.io.tmpdir")).getUsableSpace() >= MIN_FREE_BYTES;
    }

    public File getRespectiveFolder(Context context, String assessmentId) {
        File folder = getFolder(context, assessmentId);
        folder.mkdirs();
        return folder;
    }

    public void deleteRespectiveFolder(Context context, String assessmentId) {
        delete(getFolder(context, assessmentId));
    }

    public File getTemporaryFile(Context context, String suffix) throws IOException {
        return File.createTempFile("response", suffix, context.getCacheDir());
    }

    private File getFolder(Context context, String assessmentId) {
        return new File(context.getFilesDir(), "responses/" + assessmentId);
    }

    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
