package com.galvera.Galvera.appsupport;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A video of the platform, as its API describes it: "id", "title", "user_id", "likes_count",
 * "comments_count", "user_liked", "base_url", "thumbnails" ({"small"|"medium"|"large": path}),
 * "video_urls" ({"hd"|"sd": path}), "uploader" ({"username", "avatar_url"}) and "game" (see Game).
 * The thumbnail and video paths are relative to base_url.
 */
public final class Video extends JsonModel
{
    public enum Quality
    {
        HD,
        SD
    }

    public enum ThumbnailSize
    {
        SMALL,
        MEDIUM,
        LARGE
    }

    public static final class Uploader extends JsonModel
    {
        public final String username;
        public final String avatarUrl;

        public Uploader(JSONObject json)
        {
            super(json);
            username = getString("username");
            avatarUrl = getString("avatar_url");
        }
    }

    public final int id;
    public final String title;
    public final int userId;
    /**
     * likeCount and userLiked are not final; they are the only parsed fields that can change after
     * construction.
     */
    public int likeCount;
    public final int commentCount;
    public boolean userLiked;
    public final String baseUrl;
    public final HashMap<ThumbnailSize, String> thumbnails;
    public final HashMap<Quality, String> videoUrls;
    /**
     * null when the JSON has no uploader, as game is when it has no game.
     */
    public final Uploader uploader;
    public final Game game;

    public Video(JSONObject json)
    {
        super(json);
        id = getIntOrDefault("id", 0);
        title = getString("title");
        userId = getIntOrDefault("user_id", 0);
        likeCount = getIntOrDefault("likes_count", 0);
        commentCount = getIntOrDefault("comments_count", 0);
        userLiked = getBoolean("user_liked");
        baseUrl = getString("base_url");
        thumbnails = readPaths(getJsonObject("thumbnails"), ThumbnailSize.values());
        videoUrls = readPaths(getJsonObject("video_urls"), Quality.values());
        JSONObject uploaderJson = getJsonObject("uploader");
        uploader = uploaderJson == null ? null : new Uploader(uploaderJson);
        JSONObject gameJson = getJsonObject("game");
        game = gameJson == null ? null : new Game(gameJson);
    }

    /**
     * The URL of the video in the quality, or in the other quality when the video has no such one.
     */
    public String getVideoUrl(Quality quality)
    {
        Quality other = quality == Quality.HD ? Quality.SD : Quality.HD;
        // Example: asking for HD of a video with only {"sd": "/v.mp4"} and base_url "base" gives
        // "base/v.mp4".
        return baseUrl + (videoUrls.containsKey(quality) ? videoUrls.get(quality) : videoUrls.get(other));
    }

    /**
     * Reads the entries of the object whose names are the keys' names in lower case.
     */
    private static <E extends Enum<E>> HashMap<E, String> readPaths(JSONObject json, E[] keys)
    {
        HashMap<E, String> paths = new HashMap<E, String>();
        for (E key : keys)
        {
            // Locale.US keeps the lower-casing fixed. In a Turkish locale, "MEDIUM" would get a
            // dotless i and miss the "medium" key.
            String name = key.name().toLowerCase(Locale.US);
            // A null object gives an empty map, so a video without thumbnails or video_urls still
            // builds. Names that are not enum keys are ignored.
            if (json != null && json.has(name))
            {
                paths.put(key, json.optString(name));
            }
        }
        return paths;
    }
}
