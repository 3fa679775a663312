/*
 * Manages one recording session: its recorded files by media type, its status and its upload, with
 * the state written to data.json in a per-session directory and read back when a session with the
 * same id is built. Recording is started and stopped through startRecording, stopRecording and
 * onEncodingStopped. requestFile hands a file to waiting callbacks, first merging several parts
 * through FileCallback and cutting the start through TrimTask when a maximum length is set. Upload
 * and encoding events change status and persist, then save and tell every SessionListener. The
 * constructor must create the directory and try to restore before it either cleans or saves.
 */
package com.galvera.Galvera.session;

import com.galvera.Galvera.appsupport.StorageUtils;
import com.galvera.Galvera.communication.EncodingListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.UploadQueue;
import com.galvera.Galvera.communication.upload.ToolbarRegistry;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadSession;
import com.galvera.Galvera.communication.upload.UploadSessionListener;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.encoding.Encoder;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Session implements UploadSessionListener, EncodingListener {
    public enum Status {
        OPEN,
        RECORDING,
        STOPPED,
        CLOSED,
        UPLOADING,
        UPLOADED,
        ERROR,
    }
    
    /**
     * Shared by all sessions; it is read and incremented by the no-argument constructor and by
     * every stopRecording that gets past its status check.
     */
    private static int sessionCount = 0;
    
    /**
     * Seconds of screen recording kept after the last SCREEN trim; -1 until a SCREEN file has been
     * measured, which makes later audio trims come out non-positive and be skipped.
     */
    private double trimOffset = -1;

    public String sessionId;
    public Status status;
    public int index;

    public UploadSession upload;

    public JSONObject clientMetadata;
    public JSONObject developerMetadata;
    
    /**
     * Full paths per type, oldest first; fileCounts holds the next number used in a file name,
     * which can differ from the list size after pruning or removal.
     */
    public HashMap<MediaType, ArrayList<String>> files;
    private HashMap<MediaType, Integer> fileCounts;
    
    public Encoder encoder;
    
    private boolean restored;
    /**
     * While true, clean() keeps the directory; set on upload start and cleared on upload
     * completion or a failed restore.
     */
    public boolean persist;
    
    private HashMap<MediaType, ArrayList<FileCallbackListener>> callbacks;
    /**
     * True while a merge for that type is running, so later requests only queue their callback.
     */
    private HashMap<MediaType, Boolean> pending;
    
    ArrayList<SessionListener> listeners;
    
    Date created;
    
    private Exception lastError;
    
    /**
     * Once set by clean(), save() writes nothing, so listeners reacting to the clean cannot
     * recreate data.json.
     */
    boolean cleaning;
    
    protected Session() {
        // The index is taken only after the other constructor has finished, including its save.
        this(UUID.randomUUID().toString());
        index = sessionCount++;
    }
    
    protected Session(String sessionId) {
    	listeners = new ArrayList<SessionListener>(); 
    	
        this.sessionId = sessionId;
        created = new Date();
        fileCounts = new HashMap<MediaType, Integer>();
        files = new HashMap<MediaType, ArrayList<String>>();
        callbacks = new HashMap<MediaType, ArrayList<FileCallbackListener>>();
        pending = new HashMap<MediaType, Boolean>();
        
        upload = ToolbarRegistry.getUploadSession(this);
        upload.addListener(this);
        status = Status.OPEN;
        clientMetadata = new JSONObject();
        developerMetadata = new JSONObject();
        restored = false;
        
        StorageUtils.createDirectory(getDirectory());
        
        // A missing file gives null and leaves this a new session; a file with broken JSON is only
        // logged.
        String data = StorageUtils.readFile(getDirectory() + "/data.json", false);
        
        if(data != null) {
            try {
                JSONObject json = new JSONObject(data);
                restore(json);
            } catch (JSONException e) {
                DeviceLog.logInfo("Failed to deserialize session " + this.sessionId + ". " + e.getMessage());
            }
        }
        
        // Either branch runs for any restored session: persist is cleared first, so clean()
        // deletes the directory, resets the upload and sets cleaning, and the save() below then
        // does nothing. Only a session with no stored data is saved here.
        if(persist) {
            persist = false;
            clean();
        }
        else if(restored) {
            clean();
        }
        
        save();
    }
    
    /**
     * Missing keys throw JSONException part way, leaving the fields read so far in place and
     * persist false. fileCounts is not restored, so new file names start again at number 0.
     */
    private void restore(JSONObject json) {
        restored = true;
        try {
            created.setTime(json.getLong("created"));
            persist = json.getBoolean("persist");
            status = Status.valueOf(json.getString("status"));
            clientMetadata = json.getJSONObject("client_metadata");
            developerMetadata = json.getJSONObject("developer_metadata");
            
            JSONObject uploadJson = json.getJSONObject("upload");
            upload.restore(uploadJson);
            
            JSONObject itemsJson = json.getJSONObject("items");
            Iterator<String> it = itemsJson.keys();
            while(it.hasNext()) {
                String key = it.next();
                MediaType type = MediaType.valueOf(key);
                
                ArrayList<String> fileList = new ArrayList<String>();
            
                JSONArray itemList = itemsJson.getJSONArray(key);
                for(int i = 0; i < itemList.length(); i++) {
                    // Only the base name is kept and joined to the current directory, so stored
                    // paths stay valid even if the base directory moved.
                    String fullName = itemList.getString(i);
                    String filename = fullName.substring(fullName.lastIndexOf("/") + 1);
                    fullName = getDirectory() + "/" + filename;
                    
                    fileList.add(fullName);
                }
                
                files.put(type, fileList);
            }
        } catch (JSONException e) {
            DeviceLog.logInfo("Failed to deserialize " + this.sessionId + " from storage");
            e.printStackTrace();
            persist = false;
        }
    }
    
    /**
     * Each queued callback is called once and then dropped, so a later requestFile starts with an
     * empty queue.
     */
    private void deliverResult(MediaType type, String filename) {
        pending.put(type, false);
        
        if(callbacks.containsKey(type)) {
            ArrayList<FileCallbackListener> list = callbacks.get(type);
            
            for(FileCallbackListener callback: list) {
                callback.onFileReady(type, filename);
            }
            
            list.clear();
        }

    }
    
    /**
     * Trims only mp4 and m4a files, and only when maxRecordingSecondsLength is positive; otherwise
     * the path goes straight to deliverResult. With a 30 s limit and a 45 s screen file, 15 s are
     * cut from the start and trimOffset becomes 30.
     */
    private void trimRecording(final MediaType type, final String path) {
        boolean trimmedStarted = false;
        
        int maxRecordingSeconds = GalveraNativeBridge.getInt("maxRecordingSecondsLength", 0);
        
        if(maxRecordingSeconds > 0 && path != null) {
            if(type.extension.equals("mp4") || type.extension.equals("m4a")) {
                final MediaType tmpType = type.extension.equals("m4a") ? MediaType.MICROPHONE_TRIM_TMP : MediaType.SCREEN_TRIM_TMP;
                
                IsoFile file = null;
                try {
                    file = new IsoFile(path);
                } catch (IOException e) { }
                
                if(file != null && file.getMovieBox() != null && file.getMovieBox().getMovieHeaderBox() != null) {
                    MovieHeaderBox mhb = file.getMovieBox().getMovieHeaderBox();
                    double duration = (double)mhb.getDuration() / mhb.getTimescale();
                    
                    try {
                        file.close();
                    } catch (IOException e) {
                        
                    }
                    
                    // For non-SCREEN types the cut follows the screen: screen 20 s gives
                    // trimOffset 20; a 22 s audio file then has cutFromStart 22 - 20 = 2, so both
                    // end at 20 s. With trimOffset -1 the cut exceeds the duration and no trim
                    // starts.
                    double cutFromStart = Math.max(duration - maxRecordingSeconds, 0);
                    if(type == MediaType.SCREEN) {
                        trimOffset = duration - cutFromStart;
                    }
                    else {
                        if(trimOffset < maxRecordingSeconds) {
                            cutFromStart = duration - trimOffset;
                        }
                    }
                    
                    double estimatedTrimmedDuration = duration - cutFromStart;
                    // A trim starts only if something is cut and something remains; a screen file
                    // of 20 s under a 30 s limit has cutFromStart 0 and is delivered untouched.
                    if(estimatedTrimmedDuration > 0 && duration > estimatedTrimmedDuration) {
                        trimmedStarted = true;
                        
                        TrimCallback cb = new TrimCallback() {
                            @Override
                            public void onTrimSucceeded(MediaType trimmedType, String trimmedFilename) {
                                if(trimmedFilename != null) {
                                    // Swap temp file with main file
                                    try {
                                        // The trimmed file takes the original path, so callbacks
                                        // always get the same path whether or not the trim worked;
                                        // the temporary entry is then dropped from the list.
                                        StorageUtils.deletePath(path);
                                        StorageUtils.renameFile(trimmedFilename, path);
                                        
                                        removeFile(trimmedType, trimmedFilename);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                deliverResult(type, path);
                            }

                            @Override
                            public void onTrimFailed() {
                                deliverResult(type, path);
                                
                            }
                            
                        };
                        
                        TrimTask task = new TrimTask(this, type, tmpType, cutFromStart, duration, cb);
                        task.execute();
                    }
                } else if(file != null) {
                    try {
                        file.close();
                    } catch (IOException e) { }
                }
            }
        }
        
        if(!trimmedStarted) {
            deliverResult(type, path);
        }
    }
    
    /**
     * Deletes every file of the type and moves the given file to that type's number-0 name; a
     * failed move is only printed and the target path is still returned.
     */
    private String importFile(MediaType type, String file) {
        clearFiles(type);
        String filename = createFilePath(type, 0);
        
        try {
            StorageUtils.renameFile(file, filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return filename;
    }
    
    /**
     * Limit 0 turns off pruning of older files.
     */
    public final String nextFilePath(MediaType type) {
        return createFilePath(type, 0);
    }

    /**
     * Builds the name from type name, counter and extension, e.g. SCREEN_TRIMMED with counter 2
     * and mp4 gives screen-trimmed-2.mp4. Any file already at that path is deleted first.
     */
    public final String createFilePath(MediaType type, int limit) {
        ArrayList<String> fileList;
        if(!files.containsKey(type)) {
            fileList = new ArrayList<String>();
            files.put(type, fileList);
        }
        else {
            fileList = files.get(type);
        }
        int nextCounter;
        if(fileCounts.containsKey(type)) {
            nextCounter = fileCounts.get(type);
        }
        else {
            nextCounter = 0;
        }
        int filesCount = fileList.size();
        
        String ext = type.extension;

        String filename = getDirectory() + "/" + (type.name().replaceAll("_", "-") + "-" + nextCounter + "." + ext).toLowerCase(Locale.ENGLISH);
        
        StorageUtils.deletePath(filename);
        
        fileList.add(filename);
        fileCounts.put(type, nextCounter + 1);
        
        // filesCount is the size before the add, so with limit 2 a list of 3 grows to 4 and drops
        // its oldest entry; lists settle at limit + 1 entries while the counter keeps rising.
        if(limit > 0 && filesCount > limit) {
            String firstEntry = fileList.get(0);
            StorageUtils.deletePath(firstEntry);
            fileList.remove(0);
        }
        
        return filename;
    }
    
    @Override
    public final void startRecording() {
        status = Status.RECORDING;
        // The native flag is set before listeners run; listeners are skipped when the native
        // had-keep-current-session flag is set.
        GalveraNativeBridge.setBoolean("encoding", true);

        if(!GalveraNativeBridge.getBoolean("had-keep-current-session", false)) {
            for(SessionListener listener : listeners) {
                listener.onRecordingStarted(this);
            }
        }
        
        save();
        notifyUpdate();
    }
    
    /**
     * The callback is queued before anything else, so one merge result reaches every request made
     * while that merge was pending.
     */
    public final void requestFile(MediaType type, FileCallbackListener callback) {
        ArrayList<FileCallbackListener> list;
        if(callbacks.containsKey(type)) {
            list = callbacks.get(type);
        } else {
            list = new ArrayList<FileCallbackListener>();
            callbacks.put(type, list);
        }
        
        list.add(callback);
        
        if(pending.containsKey(type) && pending.get(type)) {
            return;
        }
        
        String filename = null;
        
        // A single file, or a type that cannot be merged, is delivered directly from its first
        // entry; with no files at all the request fails.
        if(getFiles(type).isEmpty()) {
            // The whole queue for the type is cleared, but only this callback is told of the
            // failure.
            list.clear();
            callback.onFileFailed(type, new IOException("No " + type.identifier + " file was recorded"));
        } else if(getFiles(type).size() == 1 || !type.mergeable) {
            filename = getFiles(type).get(0);
            trimRecording(type, filename);
        } else {
            // When the merged file already exists it is reused, and no new merge is run.
            filename = getDirectory() + "/" + type.getMergedFileName();
            
            if(!StorageUtils.toFile(filename).exists()) {
                pending.put(type, true);
                
                FileCallback cb = new FileCallback(this, type, new FileCallbackListener() {
                    @Override
                    public void onFileReady(MediaType type, String file) {
                        pending.put(type, false);
                        
                        // The merged output replaces all parts of the type, leaving it as the
                        // single number-0 file, before it is trimmed and delivered.
                        file = importFile(type, file);
                        trimRecording(type, file);
                    }

                    @Override
                    public void onFileFailed(MediaType type, Exception error) {
                        pending.put(type, false);
                        
                        // A failed merge reaches every queued callback, and the queue is then
                        // emptied.
                        if(callbacks.containsKey(type)) {
                            ArrayList<FileCallbackListener> list = callbacks.get(type);
                            
                            for(FileCallbackListener callback: list) {
                                callback.onFileFailed(type, error);
                            }
                            
                            list.clear();
                        }
                    }
                });
                cb.execute();
            } else {
                trimRecording(type, filename);
            }
        }
    }
    
    /**
     * Only a listed path is deleted; the counter is lowered so the next created name reuses a
     * number.
     */
    public final void removeFile(MediaType type, String filename) {
        ArrayList<String> files = getFiles(type);
        int index = files.indexOf(filename);
        if(index >= 0) {
            StorageUtils.deletePath(filename);
            files.remove(filename);
            int count = fileCounts.get(type);
            fileCounts.put(type, count - 1);
        }
    }
    
    public final void addListener(SessionListener listener) {
        listeners.add(listener);
        
    }
    
    @Override
    public final void onEncodingStopped(Encoder encoder) {
        if(encoder != null) {
            encoder.setListener(null);
            Encoder.release(encoder.handle);
            
            if(encoder == this.encoder) {
                this.encoder = null;
            }
        }
        
        GalveraNativeBridge.setBoolean("encoding", false);
        
        // Listeners are not told when the native keep-current-session flag is set; the session is
        // still saved and updated.
        if(!GalveraNativeBridge.getBoolean("keep-current-session", false)) {
            for(SessionListener listener : listeners) {
                listener.onRecordingStopped(this);
            }
        }
        
        save();
        notifyUpdate();
    }
    
    /**
     * Prefers the trimmed screen recording and falls back to the raw one; null when neither has a
     * file.
     */
    public final MediaType getBestVideo() {
        if(files.containsKey(MediaType.SCREEN_TRIMMED) && getFiles(MediaType.SCREEN_TRIMMED).size() > 0) {
            return MediaType.SCREEN_TRIMMED;
        } else if(files.containsKey(MediaType.SCREEN) && getFiles(MediaType.SCREEN).size() > 0) {
            return MediaType.SCREEN;
        } else {
            return null;
        }
    }
    
    /**
     * For an unknown type the returned list is new and not stored, so changes to it are lost.
     */
    public final ArrayList<String> getFiles(MediaType type) {
        if(files.containsKey(type)) {
            return files.get(type);
        } else {
            return new ArrayList<String>();
        }
    }
    
    /**
     * Only marks the encoder worker as stopping; releasing the encoder is done in
     * onEncodingStopped. The status becomes STOPPED even when no encoder is attached.
     */
    public final void stopRecording() {
        if(status != Status.RECORDING) {
            DeviceLog.logInfo("Can't stop recording while session status is " + status.name().toLowerCase());
            return;
        }
        
        index = sessionCount++;
        
        if (encoder != null) {
			Encoder e = encoder;

			if (e.output != null) {
				if (e.worker != null) {
					e.worker.state = Encoder.State.STOPPING;
				}
			}
		} else {
            DeviceLog.logError("Encoder is NULL");
        }

        status = Status.STOPPED;
        
        // The upload queue is told only when the first screen file exists and is over 100 bytes.
        String screen = getDirectory() + "/screen-0.mp4";
        if(StorageUtils.exists(screen)) {
            long length = StorageUtils.getFileLength(screen);
            if(length > 100) {
                UploadQueue.onRecordingFinished();
            }
        }
    }
    
    public final void clearFiles(MediaType type) {
        for(String file : getFiles(type)) {
            StorageUtils.deletePath(file);
        }
        
        getFiles(type).clear();
        // The counter goes back to 0 so the next file of this type reuses the first name.
        fileCounts.put(type, 0);
    }
    
    /**
     * Calling it again does nothing; an active recording is stopped before listeners see the
     * close.
     */
    public final void close() {
        if(status == Status.CLOSED) {
            return;
        }
        
        if(status == Status.RECORDING) {
            stopRecording();
        }
        
        status = Status.CLOSED;

        for(SessionListener listener : listeners) {
        	listener.onClose(this);
        }
    }

    /**
     * Writes the full state each time, replacing the previous data.json.
     */
    public final void save() {
        if(cleaning) {
            return;
        }

        String data = toJson().toString();
        StorageUtils.writeFile(getDirectory() + "/data.json", data);
    }
    
    protected final String getDirectory() {
        return SessionManager.getBaseDirectory() + "/" + sessionId;
    }
    
    /**
     * Builds the status report; lastError is added only in the ERROR status. Any exception stops
     * filling and returns what was built so far.
     */
    public final JSONObject toReport() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", sessionId);
            
            JSONObject report = new JSONObject();
            report.put("date", created.getTime());
            report.put("persist", persist);
            report.put("upload_status", upload.state.name().toLowerCase());
            report.put("upload_percentage", Math.round(upload.getProgress() * 100.0));
            report.put("upload_bytes_completed", upload.getUploadedBytes());
            report.put("upload_bytes_total", upload.getTotalBytes());

            if (status == Status.ERROR) {
                report.put("upload_error", lastError.toString());
            }

            if (this.upload.sessionData != null) {
                report.put("video", this.upload.sessionData.getVideo());
            }

            if (developerMetadata != null) {
                report.put("developer_metadata", developerMetadata);
            }
            
            if (clientMetadata != null) {
                report.put("client_metadata", clientMetadata);
            }
            
            JSONObject metaData = new JSONObject();
            
            @SuppressWarnings("unchecked")
			ArrayList<UploadItem> files = (ArrayList<UploadItem>) upload.items.clone();
			for (UploadItem item : files) {
                JSONObject metaFile = new JSONObject();
                metaFile.put("upload_bytes_completed", item.uploadedBytes);
                metaFile.put("upload_bytes_total", item.totalBytes);
                if (item.responseJson != null) {
                    metaFile.put("upload_response", item.responseJson);
                }
                metaFile.put("upload_status", item.state.name().toLowerCase());
                metaData.put(item.mediaType.name, metaFile);
            }
            
            report.put("upload_metadata", metaData);
            
            json.put("data", report);
            json.put("uploading", status == Status.UPLOADING);
            
        } catch (Exception e) { }

        return json;
    }
    
    /**
     * An open session is closed first. With persist set nothing else happens; otherwise files and
     * upload state are removed and listeners get onClean before they are all dropped.
     */
    public final void clean() {
        if(status == Status.OPEN) {
            close();
        }
        
        if(!persist) {
            StorageUtils.deleteDirectory(getDirectory());
            upload.reset();
            cleaning = true;
            
            notifyClean();
            listeners.clear();
        }
    }

    /**
     * Stores only base file names, which restore joins back to the current directory; any JSON
     * error leaves the object partly filled.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", sessionId);
            json.put("created", created.getTime());
            json.put("persist", persist);
            json.put("status", status.name());
            json.put("client_metadata", clientMetadata);
            json.put("developer_metadata", developerMetadata);
            json.put("upload", upload.toJson());
            
            JSONObject itemsJson = new JSONObject();
            for (MediaType type : files.keySet()) {
                JSONArray itemJson = new JSONArray();

                for (String item : getFiles(type)) {
                    item = item.substring(item.lastIndexOf("/") + 1);
                    itemJson.put(item);
                }

                itemsJson.put(type.name(), itemJson);
            }
            json.put("items", itemsJson);
        } catch (JSONException je) {
        }
        
        return json;
    }
    
    private void notifyUpdate() {
        for(SessionListener listener : listeners) {
            listener.onUpdate(this);
        }
    }
    
    private void notifyClean() {
        for(SessionListener listener : listeners) {
            listener.onClean(this);
        }
    }

    @Override
    public final void onUploadSessionReceived(UploadSession session) {
        notifyUpdate();
    }
    
    @Override
    public final void onItemUploadCompleted(UploadItem item) {
        notifyUpdate();
    }

    /**
     * An item failure records the error without changing status, so toReport shows it only after a
     * session-level failure.
     */
    @Override
    public final void onItemUploadFailed(UploadItem item, Exception error) {
        lastError = error;
        notifyUpdate();
    }

    @Override
    public final void onItemUploadProgress(UploadItem item) {
        notifyUpdate();
    }

    /**
     * Status becomes ERROR but persist is left as it was; the state is not saved here.
     */
    @Override
    public final void onUploadFailed(UploadSession session, Exception error) {
        lastError = error;
        status = Status.ERROR;
        notifyUpdate();
    }

    @Override
    public final void onUploadCompleted(UploadSession session) {
        // Clearing persist lets a later clean() delete the uploaded files.
        status = Status.UPLOADED;
        persist = false;
        
        save();
        notifyUpdate();
    }

    @Override
    public final void onUploadProgress(UploadSession session) {
        notifyUpdate();
    }
    
    @Override
    public final void onUploadStarted(UploadSession session) {
        status = Status.UPLOADING;
        
        // Setting persist before save keeps the session's files through clean() while the upload
        // runs.
        persist = true;
        
        save();
        notifyUpdate();
    }
}
