/*
 * Downloads the bytes at one URL on an AsyncTask while showing a determinate progress dialog, then
 * hands the result to a DownloadCallback. onPreExecute creates and shows the dialog.
 * doInBackground reads the content length, then the body, through HttpUtils. onProgressUpdate
 * turns a byte count into a percentage, and onPostExecute dismisses the dialog before calling the
 * listener.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.dialog.DialogBuilder;
import app.res.AppConstants;

import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, byte[]> {

    public Context context;
    /**
     * contentLength is set in doInBackground before the body is read; a value of 0 or less leaves
     * the progress bar untouched.
     */
    public int timeout, contentLength;
    public DownloadCallback listener;
    public ProgressDialog progressDialog;

    public DownloadTask(Context context, int timeout, DownloadCallback listener) {
        this.context = context;
        this.timeout = timeout;
        this.listener = listener;
    }

    @Override
    public byte[] doInBackground(String... url) {
        try {
            URL u = new URL(url[0]);
            contentLength = HttpUtils.getContentLength(u, timeout);
            return HttpUtils.downloadWithReader(u, timeout, this);
        } catch (Exception e) {
            Logger.info("DownloadTask","Error downloading file.");
            // A null result is how the listener learns that the download failed.
            return null;
        }
    }

    @Override
    public void onPostExecute(byte[] result) {
        DialogBuilder.dismissSafely(progressDialog);
        if (listener != null) {
            listener.onDownloaded(result);
        }
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        if (contentLength > 0) {
            progressDialog.setMax(100);
            // The product is computed in long so large byte counts don't overflow int. For
            // example, 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50
            // percent.
            progressDialog.setProgress((int) (progress[0] * 100L / contentLength));
        }
    }

    @Override
    public void onPreExecute() {
        progressDialog = DialogBuilder.createProgressDialog(context,
                context.getString(AppConstants.downloadProgressMessage), false);
        progressDialog.setIndeterminate(false);
        DialogBuilder.showSafely(progressDialog);
    }

    public interface DownloadCallback {
        void onDownloaded(byte[] bytes);
    }

}
