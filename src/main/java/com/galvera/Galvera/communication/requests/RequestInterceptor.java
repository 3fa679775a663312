package com.galvera.Galvera.communication.requests;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.galvera.Galvera.appsupport.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Serves web view requests from the prefetch directory, where the file for
 * http(s)://host/path is kept at <prefetch dir>/host/path.
 */
public final class RequestInterceptor {

    /**
     * The prefetched file for the url, or null when there is none, so the web view loads it.
     */
    public static WebResourceResponse intercept(String url) {
        // A url with no host or no path, such as about:blank, has no prefetched file, so the web
        // view loads it itself.
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null || uri.getPath() == null) {
            return null;
        }
        try {
            // Both paths are made canonical so the prefix check compares resolved paths, not ones
            // holding ".." or links.
            File dir = new File(StorageUtils.getPrefetchDir()).getCanonicalFile();
            File file = new File(dir, uri.getHost() + uri.getPath()).getCanonicalFile();
            // Paths with ".." that lead out of the prefetch directory are not served.
            if (!file.isFile() || !file.getPath().startsWith(dir.getPath() + File.separator)) {
                return null;
            }
            // The type comes from the file's extension; it is null for an extension MimeTypeMap
            // does not know.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            return new WebResourceResponse(mimeType, null, new FileInputStream(file));
        } catch (IOException e) {
            // Any read error also lets the web view load the url itself.
            return null;
        }
    }
}
