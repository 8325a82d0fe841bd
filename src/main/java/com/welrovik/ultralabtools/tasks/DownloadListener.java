package com.welrovik.ultralabtools.tasks;

import java.io.File;
import java.util.List;

/**
 * Callbacks of the file download tasks: progress as the number of files saved so far, an error
 * message, and the saved files on success.
 */
public interface DownloadListener extends OnCompleteListener<List<File>> {
    void onProgressUpdate(int count);

    void onDownloadError(String message);
}
