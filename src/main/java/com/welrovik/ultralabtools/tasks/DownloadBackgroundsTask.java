/*
 * Downloads the current project's background images into a folder and reports progress and the
 * result to a DownloadListener. doInBackground fetches a JSON array of image URLs. If the store
 * can't be parsed, or the folder already holds as many files as the array lists, the existing
 * files are returned instead. Otherwise each image is written to disk and the growing list is
 * published. Any failure cancels the task and returns null, and the cancel callbacks report
 * ERROR_MESSAGE. onPostExecute also treats an empty list as an error.
 */
package com.welrovik.ultralabtools.tasks;

import com.welrovik.ultralabtools.app.IxdaRen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class DownloadBackgroundsTask extends BaseBackgroundTask<List<File>> {

    public static final String ERROR_MESSAGE = "Download Error";

    private final File folder;
    private DownloadListener downloadListener;

    public DownloadBackgroundsTask(DownloadListener downloadListener, File folder) {
        super(downloadListener);
        this.downloadListener = downloadListener;
        this.folder = folder;
    }

    @Override
    protected void onProgressUpdate(List<File>... values) {
        super.onProgressUpdate(values);
        // values[0] is the same list each time, so its size is the number of files saved so far.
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
        JSONArray array = null;
        try {
            // ignoreHttpErrors lets an error page through. Its text then fails to parse as JSON
            // and array stays null, which leads to the existing-files branch.
            array = new JSONArray(Jsoup.connect("http://store.example/background/get?name=" + getProjectName())
                    .ignoreContentType(true)
                    .ignoreHttpErrors(true)
                    .get().body().text());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A matching count counts as up to date: five URLs and five files means nothing is
            // downloaded. If the folder doesn't exist, listFiles returns null and the
            // NullPointerException cancels the task.
            if (array == null || folder.listFiles().length == array.length()) {
                for (File file : folder.listFiles()) {
                    files.add(file);
                }
            } else {
                for (int i = 0; i < array.length(); i++) {
                    String imageURL = array.getString(i);
                    Connection.Response resultImageResponse = Jsoup.connect(imageURL).ignoreContentType(true).execute();
                    // Uses the last path segment as the file name, so ".../img/sky.jpg" becomes
                    // "sky.jpg". A file with that name is overwritten.
                    String name = imageURL.split("/")[imageURL.split("/").length - 1];
                    File f = resolveInFolder(folder, name);
                    try (OutputStream fOut = new FileOutputStream(f)) {
                        fOut.write(resultImageResponse.bodyAsBytes());
                        fOut.flush();
                    }
                    files.add(f);
                    publishProgress(files);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancel(true);
            return null;
        }
        return files;
    }

    /**
     * Takes the first space-separated word, so "Foo Lab" gives "Foo". On any error it falls back
     * to the whole value.
     */
    private String getProjectName() {
        String s;
        try {
            s = IxdaRen.projectName.split(" ")[0];
        } catch (Throwable e) {
            s = IxdaRen.projectName;
        }
        return s;
    }

    /**
     * Rejects names whose canonical path leaves the folder, for example "../x". The separator is
     * appended so that folder /d/bg doesn't accept /d/bg2/x.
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
        if (files != null && !files.isEmpty()) {
            downloadListener.success(files);
        } else {
            downloadListener.onDownloadError(ERROR_MESSAGE);
        }
    }

}
