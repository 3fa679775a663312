/*
 * Uploads one item's file as an HTTP PUT on an IntentService worker thread and reports back
 * through a ResultReceiver. startUpload asks the item's recording for the file, then packs the
 * token, target URL, file path, byte counts, state and identifier into an Intent. onHandleIntent
 * rebuilds the request from those extras, streams the file from the offset already sent, and posts
 * progress every 300 ms while the request runs. UploadResultReceiver turns the numeric result
 * codes back into UploadCallback calls on the thread whose Handler it was given.
 */
package com.galvera.Galvera.communication.upload;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.galvera.Galvera.auth.Auth;
import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.ProgressCallback;
import com.galvera.Galvera.communication.api.ProgressEntity;
import com.galvera.Galvera.session.FileCallbackListener;
import com.galvera.Galvera.session.MediaType;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadService extends IntentService {
    public UploadService() {
        // The name given to IntentService names its worker thread, and queued intents are handled
        // there one at a time in arrival order.
        super("GalveraUploadService");
    }

    // Uploads a file using an IntentService - allows long running uploads on background
    // Must provide credentials, target uri and a report for progress updates as extras
    public static void startUpload(final UploadItem item, final UploadCallback callback) {
        // The activity is captured now and used later inside the file callback to build the Intent
        // and start the service, so it must be non-null by the time the file is ready.
        final Activity activity = ActivityHolder.getActivity();
        item.loadFileSize(new FileCallbackListener() {
            @Override
            public void onFileReady(MediaType mediaType, String path) {
                Intent intent = new Intent(activity.getBaseContext(), UploadService.class);
                // The token extra is set only for a logged-in user; otherwise onHandleIntent reads
                // it as null.
                if (Auth.isLoggedIn()) {
                    intent.putExtra("access_token", Auth.getCredentials().accessToken);
                }
                intent.putExtra("id", item.session.recording.sessionId);
                intent.putExtra("target", ApiClient.toUrl(item.buildFilePath()));
                intent.putExtra("file", path);
                // new Handler() binds to the looper of the thread running onFileReady, so results
                // are delivered back on that thread.
                intent.putExtra("result_receiver", new UploadResultReceiver(new Handler(), item, callback));
                intent.putExtra("bytes_total", item.totalBytes);
                // The sent byte count becomes the file offset in the service and the start of a
                // resumed Content-Range.
                intent.putExtra("bytes_completed", item.uploadedBytes);
                intent.putExtra("status", item.state.name());
                intent.putExtra("item_Identifier", item.mediaType.identifier);
                activity.startService(intent);
            }

            @Override
            public void onFileFailed(MediaType mediaType, Exception ex) {
                // When the recording cannot supply the file, the service is never started and the
                // error goes straight to the callback.
                callback.onError(ex);
            }
        });
    }

    // Helper class to handle intent service responses back on main thread
    static final class UploadResultReceiver extends ResultReceiver {
        private UploadCallback listener;
        private UploadItem item;

        public UploadResultReceiver(Handler handler, UploadItem item, final UploadCallback callback) {
            super(handler);
            this.listener = callback;
            this.item = item;
        }

        /**
         * Codes match what onHandleIntent sends: 2 carries the final status and body, 3 progress,
         * 4 an error message. Code 1 (upload about to start) and any other code are ignored, and
         * so is every result when no listener is set.
         */
        protected final void onReceiveResult(int code, Bundle resultData) {
            if (this.listener != null) {
                switch (code) {
                    case 2:
                        this.listener.onResponse(resultData.getInt("status_code"), resultData.getString("response"));
                        return;
                    case 3:
                        this.listener.onProgress(resultData.getLong("bytes_completed"));
                        return;
                    case 4:
                        this.listener.onError(new Exception(resultData.getString("error")));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Handles Uploads in intent service (Runs on different thread)
     */
    protected void onHandleIntent(Intent intent) {
        String credentials = intent.getStringExtra("access_token");
        String file = intent.getStringExtra("file");
        String sessionId = intent.getStringExtra("id");
        final String mediaId = intent.getStringExtra("item_Identifier");
        String targetUri = intent.getStringExtra("target");
        ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
        // Missing byte counts default to 0, which uploads the whole file from its start.
        long bytesTotal = intent.getLongExtra("bytes_total", 0);
        long bytesCompleted = intent.getLongExtra("bytes_completed", 0);
        final Bundle progress = new Bundle();
        progress.putLong("bytes_total", bytesTotal);
        UploadSession.UploadState state = UploadSession.UploadState.valueOf(intent.getStringExtra("status"));
        Timer timer = new Timer();
        try {
            FileInputStream stream = new FileInputStream(file);
            // Skipping the confirmed bytes and sizing the entity to the rest sends only the
            // remainder: with 1000 total and 400 done, the body is bytes 400 to 999, 600 bytes
            // long.
            stream.skip(bytesCompleted);
            InputStreamEntity inputEntity = new InputStreamEntity(stream, bytesTotal - bytesCompleted);
            ProgressEntity entity = new ProgressEntity(inputEntity, new ProgressCallback() {
                public void onBytesSent(long total) {
                    // total counts only bytes sent in this request, so the offset is added back:
                    // 100 more bytes in the example above reports 500. The lock stops the timer
                    // from copying the bundle mid-update.
                    synchronized (progress) {
                        progress.putLong("bytes_completed", bytesCompleted + total);
                    }
                }

                @Override
                public void onFailure(Exception ex) {

                }

                @Override
                public void onHttpResponse(Object result) {

                }
            });
            HttpPut request = new HttpPut(targetUri);
            request.setHeader("Authorization", "Bearer " + credentials);
            request.setHeader("ETag", sessionId);
            request.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", "asset_data", mediaId));
            switch (state) {
                case INTIAL:
                    request.setHeader("Content-Type", "application/octet-stream");
                    break;
                case STARTED:
                    request.setHeader("Content-Range", String.format("bytes */%d", bytesTotal));
                    break;
                case RESUMED:
                    request.setHeader("Content-Range", String.format("bytes %d-%d/%d", bytesCompleted, bytesTotal - 1, bytesTotal));
                    break;
                default:
                    break;
            }
            request.setEntity(entity);
            HttpClient client = new DefaultHttpClient();
            // The timer is cancelled after execute, or before an error is reported.
            resultReceiver.send(1, new Bundle());
            // The first report comes after 300 ms, then every 300 ms while execute blocks. Each
            // send gets a copy, so later updates can't change a bundle already queued. Until the
            // entity reports sent bytes the bundle has no bytes_completed, and the receiver reads
            // 0.
            timer.schedule(new TimerTask() {
                public void run() {
                    synchronized (progress) {
                        resultReceiver.send(3, new Bundle(progress));
                    }
                }
            }, 300, 300);
            HttpResponse response = client.execute(request);
            int responseCode = response.getStatusLine().getStatusCode();
            String responseStr = ApiClient.readBody(response);
            // Cancelling stops periodic posts so none arrive after the final response; purge drops
            // the cancelled task from the timer's queue.
            timer.cancel();
            timer.purge();
            resultReceiver.send(3, progress); // the last count, which the timer may not have reported
            Bundle bundle = new Bundle();
            bundle.putInt("status_code", responseCode);
            bundle.putString("response", responseStr);
            // Every HTTP status, error codes included, is delivered as code 2; the callback
            // decides what the status means.
            resultReceiver.send(2, bundle);
        } catch (Exception e) {
            // Any exception, from opening the file through reading the response body, is reported
            // as code 4 carrying only its message.
            timer.cancel();
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("error", e.getMessage());
            resultReceiver.send(4, bundle);
        }
    }

    /**
     * Callbacks arrive through UploadResultReceiver, except onError when the file can't be loaded,
     * which runs directly inside the file callback.
     */
    public interface UploadCallback {
        void onResponse(int statusCode, String response);

        void onProgress(long total);

        void onError(Exception ex);
    }
}
