package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.appsupport.StorageUtils;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.UploadRequestCallback;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.session.FileCallbackListener;
import com.galvera.Galvera.session.MediaType;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one media file of a session. Progress comes from the background service through
 * UploadService.UploadCallback, and HTTP results from ApiClient through UploadRequestCallback.
 */
public final class UploadItem implements UploadRequestCallback, UploadService.UploadCallback {
    UploadSessionListener listener;
    /**
     * Total bytes in the item
     */
    public long totalBytes;
    /**
     * Uploaded (or confirmed by server) bytes so far
     */
    public long uploadedBytes;
    /**
     * Type of the media item in the session
     */
    public MediaType mediaType;
    /**
     * State of the item upload progress
     */
    public UploadSession.UploadState state;
    /**
     * Response from the server as a JSON object
     */
    public JSONObject responseJson;
    UploadSession session;
    /**
     * Five retries are allowed with delays of 2, 4, 8, 16 and 32 seconds. The count is never
     * reset, so it limits the item's whole lifetime.
     */
    private final int maxRetries = 5;
    private int retryCount;

    private final FileCallbackListener totalBytesListener = new FileCallbackListener() {

        @Override
        public void onFileReady(MediaType mediaType, String finalPath) {
            totalBytes = StorageUtils.getFileLength(finalPath);
        }

        @Override
        public void onFileFailed(MediaType mediaType, Exception ex) {
            ex.printStackTrace();
        }

    };

    // Creates a new uploader
    protected UploadItem(final UploadSession upload, final MediaType mediaItem) {
        this.session = upload;
        this.mediaType = mediaItem;
        this.state = UploadSession.UploadState.INTIAL;
        this.uploadedBytes = 0;
        this.totalBytes = 0;
        // The size is filled in asynchronously. Until onFileReady runs, totalBytes stays 0, and
        // the session progress leaves this item out.
        loadFileSize(totalBytesListener);
    }

    // Creates a new uploader from JSON data
    protected UploadItem(final UploadSession upload, final JSONObject json) {
        this.session = upload;
        try {
            state = UploadSession.UploadState.valueOf(json.getString("status"));
            mediaType = MediaType.valueOf(json.getString("item_identifier"));
            loadFileSize(totalBytesListener);
        } catch (JSONException e) {
        }
    }

    /**
     * Start or resume the upload.
     */
    public void upload() {
        // Only INTIAL goes straight to the service. Any other state first sends a probe through
        // ApiClient, whose 308 reply supplies the offset to resume from.
        if (state == UploadSession.UploadState.INTIAL) {
            startUpload();
        } else {
            upload(this);
        }
    }

    // Start upload
    private void startUpload() {
        state = UploadSession.UploadState.UPLOADING;
        UploadService.startUpload(this, this);
    }

    // Upload using the ApiClient
    private void upload(final UploadRequestCallback listener) {
        final HttpUriRequest request = ApiClient.createRequest(ApiClient.HttpMethod.PUT, buildFilePath());
        final long offset = uploadedBytes;
        final long bytes = totalBytes;
        request.setHeader("ETag", session.recording.sessionId);
        request.setHeader("Content-Disposition", String.format("name=\"%s\"; filename=\"%s\"", "asset_data", mediaType.identifier));
        // The header set mirrors UploadService.onHandleIntent: STARTED asks the server how much it
        // holds, and RESUMED sends the rest from the offset.
        switch (state) {
            case INTIAL:
                request.setHeader("Content-Type", "application/octet-stream");
                break;
            case STARTED:
                request.setHeader("Content-Range", String.format("bytes */%d", totalBytes));
                break;
            case RESUMED:
                // Example: with 400 bytes confirmed out of 1000, this sends "bytes 400-999/1000".
                request.setHeader("Content-Range", String.format("bytes %d-%d/%d", offset, bytes - 1, totalBytes));
                break;
            default:
                break;
        }
        ApiClient.execute(request, listener);
    }

    // File path extension for the upload path
    protected final String buildFilePath() {
        return "/sessions/" + session.recording.sessionId + "/files?identifier=" + mediaType.identifier;
    }

    @Override
    public final void onError(Exception ex) {
        onFailure(ex);
    }

    // UploadService.UploadCallback listener
    @Override
    public void onProgress(long bytesSent) {
        uploadedBytes = bytesSent;
        if (listener != null) {
            listener.onItemUploadProgress(this);
        }
    }

    @Override
    public void onResponse(int statusCode, String response) {
        if (statusCode >= 400) {
            onFailure(new HttpResponseException(statusCode, response));
        } else if (statusCode != 200 && statusCode != 201) {
            // For example 308, the server holds only part of the file: the retry asks how much.
            state = UploadSession.UploadState.STARTED;
            onFailure(new HttpResponseException(statusCode, response));
        } else {
            state = UploadSession.UploadState.COMPLETED;
            try {
                responseJson = new JSONObject(response);
            } catch (JSONException e) {
            }
            if (listener != null) {
                listener.onItemUploadCompleted(this);
            }
        }
    }

    // Requests the item's file from the recording
    protected final void loadFileSize(FileCallbackListener fileListener) {
        session.recording.requestFile(mediaType, fileListener);
    }

    // Implementation of UploadRequestCallback interface
    @Override
    public final void onBytesSent(long bytes) {

    }

    @Override
    public void onFailure(Exception ex) {
        // The counter is incremented before the delay is worked out, so the first retry waits 2^1
        // = 2 seconds. Each failure creates a new Timer thread, which ends once its retry runs.
        if (retryCount++ < maxRetries) {
            DeviceLog.logError("Upload failed " + ex.toString() + "! Retrying in " + Math.round(Math.pow(2, retryCount)) + " seconds");
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    upload();
                }
            }, Math.round(Math.pow(2, retryCount)) * 1000);
            return;
        }
        state = UploadSession.UploadState.FAILED;
        if (listener != null) {
            listener.onItemUploadFailed(this, ex);
        }
    }

    @Override
    public void onHttpResponse(Object result) {
        HttpResponse httpResp = (HttpResponse) result;
        // 308 (resume incomplete) resumes and an error status is a failure. Any other status is
        // handled as the upload's final response: 200 or 201 means the server holds the whole file.
        int status = httpResp.getStatusLine().getStatusCode();
        if (status >= 400) {
            onFailure(new HttpResponseException(status, httpResp.getStatusLine().getReasonPhrase()));
        } else if (status == 308) {
            Header rangeHeader = httpResp.getLastHeader("Range");
            if (rangeHeader != null) {
                // The Range value is read as "start-end", and the part after the dash is the last
                // byte the server holds. For example, "bytes=0-399" gives 399, and adding one
                // gives 400 as the next offset. An end of 0 is treated as nothing received.
                this.uploadedBytes = Long.parseLong(rangeHeader.getValue().split("-")[1]);
                if (uploadedBytes > 0) {
                    uploadedBytes += 1;
                }
            }
            startUpload();
        } else {
            onResponse(status, "");
        }
    }

    // Create JSON object to store/restore the state of the upload
    public final JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            String stateStr;
            // An item caught mid-upload is saved as RESUMED so that, once restored, upload()
            // probes the server instead of starting from byte 0.
            switch (state) {
                case UPLOADING:
                    stateStr = UploadSession.UploadState.RESUMED.name();
                    break;
                default:
                    stateStr = state.name();
                    break;
            }
            data.put("status", stateStr);
            data.put("item_identifier", mediaType.name());
        } catch (JSONException e) {
        }
        return data;
    }
}
