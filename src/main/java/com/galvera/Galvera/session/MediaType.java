package com.galvera.Galvera.session;

/**
 * The kinds of files a session holds. name is the lower-cased form with dashes that Session uses
 * for its file names (screen-0.mp4); identifier is the file name the platform is told.
 */
public enum MediaType {
    /**
     * Only the three recorded types are mergeable; trimmed, temporary and thumbnail types are not.
     */
    SCREEN("screen", "mp4", true),
    /**
     * A trimmed type keeps its source's extension, so the cropped file stays in the same
     * container.
     */
    SCREEN_TRIMMED("screen-trimmed", "mp4", false),
    CAMERA("camera", "mp4", true),
    CAMERA_TRIMMED("camera-trimmed", "mp4", false),
    MICROPHONE("microphone", "m4a", true),
    MICROPHONE_TRIMMED("microphone-trimmed", "m4a", false),
    THUMBNAIL("thumbnail", "jpg", false),
    SCREEN_TRIM_TMP("screen-trim-tmp", "mp4", false),
    MICROPHONE_TRIM_TMP("microphone-trim-tmp", "m4a", false);

    /**
     * Not Enum.name(): that still gives SCREEN_TRIMMED, while this field gives screen-trimmed.
     */
    public final String name;
    public final String extension;
    /** Whether the parts recorded for this type are appended into one file when it is requested. */
    public final boolean mergeable;
    /**
     * Set in the constructor, for example screen-trimmed.mp4.
     */
    public final String identifier;

    MediaType(String name, String extension, boolean mergeable) {
        this.name = name;
        this.extension = extension;
        this.mergeable = mergeable;
        this.identifier = name + "." + extension;
    }

    /** The file the parts are merged into, for example screen-merged.mp4. */
    public String getMergedFileName() {
        return name + "-merged." + extension;
    }
}
