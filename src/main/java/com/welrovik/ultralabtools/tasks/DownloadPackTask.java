/*
 * Saves a selected store pack to a folder: first the pack's preview image, then one file per item,
 * reporting to a DownloadListener. A progress update follows each saved item. Any IOException
 * cancels the task, returns null and triggers ERROR_MESSAGE through the cancel callbacks.
 * onPostExecute passes a non-empty list to success and reports an error otherwise.
 */
package com.welrovik.ultralabtools.tasks;

import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class DownloadPackTask extends BaseBackgroundTask<List<File>> {

    public static final String ERROR_MESSAGE = "Download Error";

    private final List<StoreDetailModel> storeDetailList;
    private final File folder;
    private DownloadListener downloadListener;

    /**
     * @param storeDetailList it is selected pack
     * @param folder          target folder for saving all files
     */
    public DownloadPackTask(DownloadListener downloadListener, List<StoreDetailModel> storeDetailList, File folder) {
        super(downloadListener);
        this.downloadListener = downloadListener;
        this.storeDetailList = storeDetailList;
        this.folder = folder;
    }

    @Override
    protected void onProgressUpdate(List<File>... values) {
        super.onProgressUpdate(values);
        // The size counts the preview image too, so it is 2 after the first item.
        downloadListener.onProgressUpdate(values[0].size());
    }

    @Override
    protected void onCancelled(List<File> files) {
        super.onCancelled(files);
        downloadListener.onDownloadError(ERROR_MESSAGE);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        downloadListener.onDownloadError(ERROR_MESSAGE);
    }

    @Override
    protected List<File> doInBackground(List<File>... params) {
        List<File> files = new ArrayList<>();
        try {
            //download preview image
            Connection.Response resultImageResponse = Jsoup.connect(storeDetailList.get(0).getPackIcon()).ignoreContentType(true).execute();
            // The fixed name means each download overwrites the previous preview, whatever its
            // real image type.
            File f = new File(folder, "preview_image.png");
            try (OutputStream fOut = new FileOutputStream(f)) {
                fOut.write(resultImageResponse.bodyAsBytes());
                fOut.flush();
            }
            files.add(f);
        } catch (IOException e) {
            e.printStackTrace();
            cancel(true);
            return null;
        }

        for (int i = 0; i < storeDetailList.size(); i++) {
            StoreDetailModel detailModel = storeDetailList.get(i);
            try {
                Connection.Response resultImageResponse = Jsoup.connect(detailModel.getFile()).ignoreContentType(true).execute();
                // The extension is the content type's subtype: title "Sunset" with "image/png"
                // gives "Sunset.png". This needs a content type containing '/', and
                // resolveInFolder rejects titles that lead outside the folder.
                File f = resolveInFolder(folder, detailModel.getTitle() + "." + resultImageResponse.contentType().split("/")[1]);
                try (OutputStream fOut = new FileOutputStream(f)) {
                    fOut.write(resultImageResponse.bodyAsBytes());
                    fOut.flush();
                }
                files.add(f);
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
                return null;
            }
            publishProgress(files);
        }
        return files;
    }

    /**
     * Compares canonical paths with a trailing separator, so /d/p doesn't accept /d/p2/x.
     */
    private static File resolveInFolder(File folder, String name) throws IOException {
        File f = new File(folder, name);
        String basePath = folder.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!f.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    @Override
    protected void onPostExecute(List<File> files) {
        // A null result (after cancel) or an empty list is reported as a download error.
        if (files != null && !files.isEmpty()) {
            downloadListener.success(files);
        } else {
            downloadListener.onDownloadError(ERROR_MESSAGE);
        }
    }

}
