/*
 * Uploads pending UploadQueue items one at a time off the main thread, with progress shown in a
 * notification and failures shown as toasts. getInstance allows one task at a time through a
 * static slot, which onPostExecute or onCancelled clears. doInBackground returns a code that
 * onPostExecute turns into a message. It returns null when the loop ends, "Error" on a JSON parse
 * failure, "-1" on an HTTP status of 400 or above or a refused connection, and "error" on other
 * network failures. After null or "Error", a LogSyncTask is started.
 */
package org.jaltatix.trainingapp.models;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonParseException;

import org.jaltatix.trainingapp.HomeActivity;
import org.jaltatix.trainingapp.R;
import org.jaltatix.trainingapp.utils.UploadNotifier;
import org.jaltatix.trainingapp.webrequest.LogSyncTask;

import retrofit.RetrofitError;

public class UploadAsyncTask extends AsyncTask<String, Integer, String> {

    /**
     * Queue size at construction time, used as the progress denominator.
     */
    private int uploadQueueSize;
    private UploadNotifier mNotificationHelper;
    /**
     * Items handled so far, sent as the progress value.
     */
    private int numDone;
    private Context context;

    public UploadAsyncTask(Context context) {
        mNotificationHelper = new UploadNotifier(context);
        uploadQueueSize = UploadQueue.getSize();
        this.context = context;
        this.numDone = 0;
    }

    /**
     * Throws while a task exists. onPostExecute, or onCancelled after cancelUpload, frees the slot.
     */
    public static UploadAsyncTask getInstance(Context context) throws InstantiationException {
        if(uploadAsyncTask != null)
            throw new InstantiationException("Only one object allowed");
        uploadAsyncTask = new UploadAsyncTask(context);
        return uploadAsyncTask;
    }
    private static UploadAsyncTask uploadAsyncTask;

    public void cancelUpload() {
        this.cancel(true);
        mNotificationHelper.cancel();
    }

    @Override
    protected String doInBackground(String... urls) {
        // The loop counts down from the size read here, so it stops after that many handled pops
        // even if items are added meanwhile.
        int queue_size = UploadQueue.getSize();
        while (queue_size > 0 && !isCancelled()) {
            UploadQueue uploadItem = UploadQueue.pop();
            try {
                if (uploadItem != null) {
                    // request_sent is saved before the upload, so an interrupted upload leaves the
                    // item marked as sent.
                    uploadItem.request_sent = true;
                    uploadItem.save();
                    uploadItem.upload(context);
                    uploadItem.delete();
                }
                // A null pop also counts as done.
                numDone++;
                publishProgress(numDone);
                queue_size--;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                uploadItem.delete();
            } catch (JsonParseException e) {
                e.printStackTrace();
                return "Error";
            } catch (RetrofitError e) {
                Crashlytics.logException(e);
                // The first HTTP failure with status 400 or above ends the whole run with "-1".
                if (e.getKind() == RetrofitError.Kind.HTTP && e.getResponse().getStatus() >= 400) {
                    return "-1";
                } else if (e.getKind() == RetrofitError.Kind.NETWORK) {
                    try {
                        String error = e.toString();
                        // Takes the text between the last parentheses of the error, for example
                        // "... (Connection refused)" gives "Connection refused".
                        error = error.substring(error.lastIndexOf("(") + 1, error.lastIndexOf(")"));
                        if (error.equals("Connection refused"))
                            return  "-1";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return "error";
                } else
                   throw e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // A null result makes the string switch throw a NullPointerException, which the empty
            // catch absorbs, so a run that completes shows no toast.
            switch (result) {
                case "-1":
                    Toast.makeText(context ,
                            context.getString(R.string.service_available),
                            Toast.LENGTH_LONG).show();
                    break;
                case "Error":
                    Toast.makeText(context,
                            context.getString(R.string.json_exception_message),
                            Toast.LENGTH_LONG).show();
                    break;
                case "error":
                    Toast.makeText(context,
                            context.getString(R.string.network_error),
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
        catch (Exception ignored) {

        }
        // hides the progress bar
        mNotificationHelper.cancel();
        // Frees the slot so getInstance can create a new task.
        uploadAsyncTask = null;
        HomeActivity.updateSyncBadge();

        if (result == null || result.equals("Error")) {
            try {
                // LogSyncTask.getInstance throws while another sync exists; in that case only a
                // short toast is shown.
                LogSyncTask.getInstance(context).execute();
            } catch (InstantiationException e) {
                e.printStackTrace();
                Toast.makeText(context, "Download in progress", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCancelled(String result) {
        // A cancelled task skips onPostExecute, so the slot is freed here.
        uploadAsyncTask = null;
        HomeActivity.updateSyncBadge();
    }

    @Override
    protected void onPreExecute() {
        // starts the progress bar
        mNotificationHelper.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Percentage by integer division: 3 of 12 items gives 25, and 1 of 3 gives 33.
        int current = progress[0] * 100 / uploadQueueSize;
        mNotificationHelper.updateProgress(current);
    }
}
