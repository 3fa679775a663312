/*
 * Coordinates the upload of one recording as a set of per-file items. start picks which media
 * files to send and creates an item for each. It registers the session with a POST to /sessions
 * and, on success, starts every item. Each item reports to one lazily built internal listener,
 * which forwards events to the registered listeners and marks the session COMPLETED once every
 * item has completed. toJson and restore save and rebuild the session and its items, storing an
 * in-flight UPLOADING state as RESUMED so a reloaded session resumes.
 */
package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.appsupport.SessionData;
import com.galvera.Galvera.communication.api.ApiCallback;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.session.MediaType;
import com.galvera.Galvera.session.Session;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadSession {
    /**
     * Built once on first use and shared by every item, so all item events pass through the same
     * forwarding logic.
     */
    private UploadSessionListener internalListener;
    ArrayList<UploadSessionListener> listeners;
    /**
     * Recording object
     */
    public Session recording;
    /**
     * The state of current progress in the upload
     */
    public UploadState state;
    /**
     * The items in current upload session
     */
    public ArrayList<UploadItem> items;
    /**
     * The response metadata on the created video session if response is available
     */
    public SessionData sessionData;

    protected UploadSession(final Session session) {
        this.listeners = new ArrayList();
        this.items = new ArrayList();
        this.internalListener = null;
        this.recording = session;
        this.state = UploadState.INTIAL;
    }

    private UploadSessionListener getInternalListener() {
        if (this.internalListener == null) {
            // Only the item callbacks do work here; the session-level callbacks in this instance
            // do nothing, since the session raises those on its listeners directly.
            this.internalListener = new UploadSessionListener() {
                @Override
                public final void onUploadCompleted(UploadSession session) {

                }

                @Override
                public final void onUploadFailed(UploadSession session, Exception ex) {

                }

                @Override
                public final void onUploadProgress(UploadSession session) {

                }

                @Override
                public final void onUploadStarted(UploadSession session) {

                }

                @Override
                public final void onUploadSessionReceived(UploadSession session) {

                }

                @Override
                public final void onItemUploadCompleted(UploadItem item) {
                    // Listeners hear of the item before any session-wide completion, so the item
                    // event always comes first.
                    for (UploadSessionListener listener : listeners) {
                        listener.onItemUploadCompleted(item);
                    }
                    boolean allCompleted = true;
                    // Every item is checked, not only the one that just finished. With video and
                    // thumbnail done and the extra file still uploading, allCompleted stays false
                    // and the session is not marked complete.
                    for (UploadItem uploadItem : items) {
                        if (uploadItem.state != UploadState.COMPLETED) {
                            allCompleted = false;
                        }
                    }
                    if (allCompleted) {
                        state = UploadState.COMPLETED;
                        for (UploadSessionListener listener : listeners) {
                            listener.onUploadCompleted(UploadSession.this);
                        }
                    }
                }

                @Override
                public final void onItemUploadProgress(UploadItem item) {
                    // Two passes: every listener gets the item event before any listener gets the
                    // session progress event.
                    for (UploadSessionListener listener : listeners) {
                        listener.onItemUploadProgress(item);
                    }
                    for (UploadSessionListener listener : listeners) {
                        listener.onUploadProgress(UploadSession.this);
                    }
                }

                @Override
                public final void onItemUploadFailed(UploadItem item, Exception ex) {
                    for (UploadSessionListener listener : listeners) {
                        listener.onItemUploadFailed(item, ex);
                    }
                }
            };
        }
        return this.internalListener;
    }

    /**
     * Helper property that tells client how many bytes the upload session contains in total
     *
     * @return long
     */
    public final long getTotalBytes() {
        long bytes = 0L;
        for (UploadItem item : items) {
            // An item's size is filled in asynchronously once its file is found, so items still
            // loading count as 0 and the total can grow while an upload runs.
            bytes += item.totalBytes;
        }
        return bytes;
    }

    /**
     * Helper property that tells client how many bytes the server has confirmed uploaded
     * In case of resumed upload, can be different from the bytes the items report (in case of uploaded bytes
     * not confirmed by the server before connection failure)
     *
     * @return long
     */
    public final long getUploadedBytes() {
        long bytes = 0L;
        for (UploadItem item : items) {
            bytes += item.uploadedBytes;
        }
        return bytes;
    }

    /**
     * Helper property that tells client the share of the total bytes uploaded so far
     *
     * @return double - between 0 and 1
     */
    public final double getProgress() {
        double d = 0.0d;
        long totalBytes = getTotalBytes();
        // A zero total (no items, or sizes not yet loaded) returns 0 instead of dividing by zero;
        // for example, 250 of 1000 bytes gives 0.25.
        if (totalBytes != 0) {
            d = (double) getUploadedBytes() / totalBytes;
        }
        return d;
    }

    /**
     * Adds a listener to get callbacks on upload session events
     *
     * @param listener callbacks for upload session events
     */
    public final void addListener(UploadSessionListener listener) {
        this.listeners.add(listener);
        // Attaches the items again after a reset
        for (UploadItem item : items) {
            // Reattaches the internal listener that reset removed, so item events reach listeners
            // again.
            item.listener = getInternalListener();
        }
    }

    /**
     * Reset session listeners
     */
    public final void reset() {
        this.listeners.clear();
        Iterator<UploadItem> it = this.items.iterator();
        while (it.hasNext()) {
            // Detached items drop their callbacks, so neither item events nor the completion check
            // run until addListener is called again.
            it.next().listener = null;
        }
    }

    // Start session upload
    public final void start() {
        this.state = UploadState.STARTED;
        for (UploadSessionListener listener : this.listeners) {
            listener.onUploadStarted(this);
        }
        JSONObject jsonObject = new JSONObject();
        // Items are built only when none exist, so a restored session or a second call reuses the
        // existing list and its states.
        if (this.items.size() == 0) {
            MediaType video = this.recording.getBestVideo();
            MediaType extraFile;
            // A trimmed screen video is paired with trimmed camera, then trimmed microphone; any
            // other video is paired with raw camera, then raw microphone. The extra file is chosen
            // even when there is no video.
            if (video == MediaType.SCREEN_TRIMMED) {
                if (recording.files.containsKey(MediaType.CAMERA_TRIMMED) && recording.getFiles(MediaType.CAMERA_TRIMMED).size() > 0) {
                    extraFile = MediaType.CAMERA_TRIMMED;
                } else if (recording.files.containsKey(MediaType.MICROPHONE_TRIMMED) && recording.getFiles(MediaType.MICROPHONE_TRIMMED).size() > 0) {
                    extraFile = MediaType.MICROPHONE_TRIMMED;
                } else {
                    extraFile = null;
                }
            } else if (recording.files.containsKey(MediaType.CAMERA) && recording.getFiles(MediaType.CAMERA).size() > 0) {
                extraFile = MediaType.CAMERA;
            } else if (recording.files.containsKey(MediaType.MICROPHONE) && recording.getFiles(MediaType.MICROPHONE).size() > 0) {
                extraFile = MediaType.MICROPHONE;
            } else {
                extraFile = null;
            }
            if (video != null) {
                UploadItem videoUpload = new UploadItem(this, video);
                videoUpload.listener = getInternalListener();
                items.add(videoUpload);
                // A thumbnail is added only alongside a video, which gives the item order video,
                // thumbnail, extra file.
                if (this.recording.getFiles(MediaType.THUMBNAIL).size() > 0) {
                    UploadItem thumbUpload = new UploadItem(this, MediaType.THUMBNAIL);
                    thumbUpload.listener = getInternalListener();
                    this.items.add(thumbUpload);
                }
            }
            if (extraFile != null) {
                UploadItem extraUpload = new UploadItem(this, extraFile);
                extraUpload.listener = getInternalListener();
                items.add(extraUpload);
            }
        }
        try {
            jsonObject.put("id", recording.sessionId);
            jsonObject.put("client_metadata", recording.clientMetadata);
            jsonObject.put("developer_metadata", recording.developerMetadata);
            JSONArray itemsArray = new JSONArray();
            for (UploadItem item : items) {
                itemsArray.put(item.mediaType.identifier);
            }
            jsonObject.put("files", itemsArray);
        } catch (JSONException e) {
        }
        ApiClient.request(ApiClient.HttpMethod.POST, "/sessions", jsonObject, new ApiCallback() {
            @Override
            public final void onProgress(long bytes) {

            }

            @Override
            public final void onFailure(Exception ex) {
                // The items are not started when registration fails, and the session state stays
                // STARTED.
                for (UploadSessionListener listener : listeners) {
                    listener.onUploadFailed(UploadSession.this, ex);
                }
            }

            @Override
            public final void onSuccess(Object result) {
                JSONObject jsonResp = (JSONObject) result;
                UploadSession.this.sessionData = new SessionData(jsonResp);
                for (UploadSessionListener listener : listeners) {
                    listener.onUploadSessionReceived(UploadSession.this);
                }
                // Items are started only after the server has accepted the session. A new item in
                // INTIAL goes through UploadService, while a restored item in another state sends
                // its PUT through ApiClient instead.
                for (UploadItem upload : items) {
                    upload.upload();
                }
            }
        });
    }

    // Load session from persisted data
    public final void restore(final JSONObject json) {
        try {
            state = UploadState.valueOf(json.getString("status"));
            JSONArray itemsJson = json.getJSONArray("upload_items");
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                // Each restored item gets its state and media type from JSON and requests its file
                // size again. Items are appended to any already present, and a JSONException stops
                // the loop while keeping the items added so far.
                UploadItem uploadItem = new UploadItem(this, itemJson);
                uploadItem.listener = getInternalListener();
                items.add(uploadItem);
            }
            // Session data is optional because toJson writes it only when the server response had
            // been received.
            if (json.has("upload_session_data")) {
                this.sessionData = new SessionData(json.getJSONObject("upload_session_data"));
            }
        } catch (JSONException e) {
        }
    }

    // Persists the object to a JSON object
    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            String sessionStatus;
            switch (state) {
                // An upload still running when saved is stored as RESUMED, matching
                // UploadItem.toJson, so a reloaded session continues from the confirmed offset
                // instead of treating the upload as live.
                case UPLOADING:
                    sessionStatus = UploadState.RESUMED.name();
                    break;
                default:
                    sessionStatus = state.name();
                    break;
            }
            jsonObject.put("status", sessionStatus);
            JSONArray itemsArray = new JSONArray();
            for (UploadItem item : items) {
                itemsArray.put(item.toJson());
            }
            jsonObject.put("upload_items", itemsArray);
            if (this.sessionData != null) {
                jsonObject.put("upload_session_data", this.sessionData.toJson());
            }
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Names are saved as strings by toJson and read back with valueOf, so renaming a constant
     * stops saved sessions from restoring.
     */
    public enum UploadState {
        INTIAL,
        STARTED,
        UPLOADING,
        RESUMED,
        COMPLETED,
        FAILED
    }
}
