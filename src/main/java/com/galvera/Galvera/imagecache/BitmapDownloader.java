package com.galvera.Galvera.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.galvera.Galvera.appsupport.StorageUtils;
import com.galvera.Galvera.config.LayoutConfig;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.device.DeviceLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Simplified Bitmap downloader with caching
 */
public final class BitmapDownloader
{
    /**
     * Parses credentials (user:pass) from the given url.
     * @param url Url that may contain credentials before '@'
     * @return List of user and password, or null if the url has no credentials
     */
    public static ArrayList<String> parseCredentials(String url)
    {
        // A null result means the url carries no credentials, and callers check for null before
        // reading the list.
        ArrayList<String> list = null;
        final String httpsProto = "https://";
        
        if (url != null && url.contains("@"))
        {
            int index = url.indexOf("@");
            int protoLen = (url.startsWith(httpsProto) ? httpsProto.length() : "http://".length());
            String tmp = url.substring(protoLen, index);
            // Only an '@' before the path, after a "user:pass" span, marks credentials.
            if (tmp.indexOf(":") == -1 || tmp.contains("/"))
            {
                return null;
            }
            // The user is the text before the first ':' of that span and the password is the rest,
            // so the password may itself contain ':'.
            String user = tmp.substring(0, tmp.indexOf(":"));
            String pass = tmp.substring(tmp.indexOf(":") + 1);
            list = new ArrayList<String>();
            list.add(user);
            list.add(pass);
        }
        
        return list;
    }

    /**
     * Convenience method to download image from specified url, using File-object to get name of output file.
     *
     * @param url As string
     * @param listener download result listener
     */
    public static void downloadImage(final String url, final DownloadListener listener)
    {
        // Only the last path segment becomes the cache name, so ".../img/a.png" is cached as
        // "a.png", and any query string stays part of that name.
        final String fileName = new File(url).getName();
        startDownload(url, fileName, listener);
    }

    /**
     * Starts downloading specified url, specified as string. The name of the given fileName is used
     * to cache the downloaded image in the images directory.
     *
     * @param url Source url as string for download
     * @param fileName File whose name is used for the cached copy
     * @param listener download result listener
     */
    public static void startDownload(final String url, final String fileName, final DownloadListener listener)
    {
        // The task is created and started from the main handler, so this method can be called from
        // any thread.
        LayoutConfig.createMainHandler().post(new Runnable()
        {
            public final void run()
            {
                DownloadTask task = new DownloadTask(listener);
                // From Honeycomb on, plain execute() runs tasks one after another, while the
                // thread pool lets several downloads run at the same time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, fileName);
                }
                else
                {
                    task.execute(url, fileName);
                }
            }
        });
    }
    
    
    /**
     * Asynctask for asynchronous downloading of given HTTP/HTTPS url
     */
    private final static class DownloadTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * This holds the state of a single download. An AsyncTask can only be executed once, so
         * each download needs a new instance.
         */
        private String url = null;
        private String fileName = null;
        private Bitmap bitmap = null;
        private DownloadListener listener = null;
        private HttpURLConnection connection = null;
        private boolean cancelled = false;
        
        
        /**
         * Default constructor
         * @param listener Listener implementation for download result(s). Given parameter can be nullable.
         */
        public DownloadTask(DownloadListener listener)
        {
            this.listener = listener;
        }
        
        
        /**
         * Opens a HEAD connection to the given url.
         * 
         * @param url Source url
         * @return Connection, or null on failure
         */
        private HttpURLConnection openHeadConnection(String url)
        {
            HttpURLConnection connection = null;
            try
            {
                // Automatically follow redirects
                HttpURLConnection.setFollowRedirects(true);

                // Supports credentials embedded in the url (user:pass@host)
                if (parseCredentials(url) != null)
                {
                    final ArrayList<String> credentials = parseCredentials(url);
                    final String host = new URL(url).getHost();
                    // The default Authenticator is process-wide, so it offers the credentials only
                    // to the host of this url.
                    Authenticator.setDefault(new Authenticator()
                    {
                        protected PasswordAuthentication getPasswordAuthentication()
                        {
                            return host.equalsIgnoreCase(getRequestingHost()) ? new PasswordAuthentication(credentials.get(0), credentials.get(1).toCharArray()) : null;
                        }
                    });
                }

                connection = (HttpURLConnection)new URL(url).openConnection();
                // HEAD fetches only the headers, and the response code and Last-Modified are read
                // from them without downloading the body.
                connection.setRequestMethod("HEAD");
            }
            catch (Exception ex)
            {
            }

            return connection;
        }
        
        
        /**
         * Downloads the given source url, decodes it to a bitmap and caches it when targetPath is given.
         * 
         * @param urlAsString Source url
         * @param targetPath File whose name is used for the cached copy, may be null
         * @return true if the download succeeded
         */
        private boolean downloadFile(String urlAsString, String targetPath)
        {
            boolean success = false;
            URL url = null;
            try
            {
                url = new URL(urlAsString);
            }
            catch (Exception ex)
            {
                success = false;
                DeviceLog.logInfo("Problems with url: " + ex.getMessage());
                onCancelled();
            }

            if (url != null)
            {
                try
                {
                    // Supports credentials embedded in the url (user:pass@host)
                    if (parseCredentials(urlAsString) != null)
                    {
                        final ArrayList<String> credentials = parseCredentials(urlAsString);
                        final String host = url.getHost();
                        Authenticator.setDefault(new Authenticator()
                        {
                            protected PasswordAuthentication getPasswordAuthentication()
                            {
                                return host.equalsIgnoreCase(getRequestingHost()) ? new PasswordAuthentication(credentials.get(0), credentials.get(1).toCharArray()) : null;
                            }
                        });
                    }

                    // The connection is kept in a field and cleared only in onPostExecute.
                    connection = (HttpURLConnection)url.openConnection();
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                }
                catch (Exception ex)
                {
                    DeviceLog.logInfo("Problems opening connection: " + ex.getMessage());
                }

                if (connection != null)
                {
                    InputStream input = null;

                    try
                    {
                        // The body is read from a second connection opened by url.openStream(),
                        // not from the connection configured above, so those timeouts and cache
                        // settings do not govern this read.
                        input = new BufferedInputStream(url.openStream());
                    }
                    catch (Exception ex)
                    {
                        DeviceLog.logInfo("Problems opening stream: " + ex.getMessage());
                    }

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    onCancelled();

                    byte data[] = new byte[1024];
                    int count;

                    try
                    {
                        while ((count = input.read(data)) != -1)
                        {
                            publishProgress();
                            output.write(data, 0, count);
                        }

                        // The whole image is held in memory so the same bytes can be decoded and
                        // also written to the cache.
                        InputStream is = new ByteArrayInputStream(output.toByteArray());
                        bitmap = BitmapFactory.decodeStream(is);

                        // The cache file is written from the raw bytes even when decoding returned
                        // a null bitmap.
                        if (targetPath != null)
                        {
                            File file = new File(targetPath);
                            // Only the name part of targetPath is kept, which matches the path
                            // doInBackground looks up.
                            String path = StorageUtils.getImagesDir() + "/" + file.getName();
                            OutputStream out = StorageUtils.openOutputStream(path);
                            out.write(output.toByteArray());
                            out.flush();
                            out.close();
                        }
                    }
                    catch (Exception ex)
                    {
                        DeviceLog.logInfo("Problems downloading file: " + ex.getMessage());
                        return false;
                    }

                    try
                    {
                        output.flush();
                        output.close();
                        input.close();
                    }
                    catch (Exception ex)
                    {
                    }
                    // Success here means the bytes were read, but the bitmap may still be null.
                    success = true;
                }
            }
            return success;
        }

        
        /**
         * Helper function to determine if http resource has not been modified.
         * @param connection HEAD connection to the resource
         * @return true if the server answered 304
         */
        private static boolean isNotModified(HttpURLConnection connection)
        {
            boolean notModified = false;

            try
            {
                int resCode = connection.getResponseCode();

                // 304 means Not Modified. Any other code, or a failure to read the code, counts as
                // modified.
                if (resCode == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    notModified = true;
                }
            }
            catch (Exception ex)
            {
            }

            return notModified;
        }
        
        
        /**
         * Get remote URL last-modified result as Date.
         * Returns null on failure
         *
         * @param connection HEAD connection to the resource
         * @return Last modified date or null
         */
        private static Date getLastModified(HttpURLConnection connection)
        {
            Date date = null;
            long time = -1;

            try
            {
                time = connection.getLastModified();
            }
            catch (Exception ex)
            {
            }

            // getLastModified() returns 0 when the header is absent, so only positive times become
            // a Date.
            if (time > 0)
            {
                date = new Date(time);
            }

            return date;
        }

        
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean success = true;

            // params[0] is the url and params[1] the file name. Missing entries leave the fields
            // null.
            if (params != null)
            {
                if (params.length > 0)
                {
                    url = (String)params[0];
                }
                
                if (params.length > 1)
                {
                    fileName = (String)params[1];
                }
            }
            
            // A null fileName skips the cache lookup, and downloadFile then writes no cache copy
            // either.
            String cachePath = (fileName == null ? null : StorageUtils.getImagesDir() + "/" + new File(fileName).getName());
            boolean found = (cachePath != null && StorageUtils.exists(cachePath));
            
            if (found)
            {
                String targetPath = StorageUtils.getImagesDir() + "/" + new File(fileName).getName();
                found = StorageUtils.exists(targetPath);
            }

            if (found)
            {
                // check if remote is modified:
                HttpURLConnection headConnection = openHeadConnection(url);
                Date remoteLastModified = getLastModified(headConnection);
                boolean notModified = isNotModified(headConnection);
                if (headConnection != null)
                {
                    headConnection.disconnect();
                }

                String targetPath = StorageUtils.getImagesDir() + "/" + new File(fileName).getName();
                Date lastModified = StorageUtils.getLastModified(targetPath);

                long localDataSize = StorageUtils.getFileLength(StorageUtils.getImagesDir() + "/" + new File(fileName).getName());
                
                // The cached copy is used only if it is non-empty and the server answered 304, or
                // it is not older than the remote Last-Modified, or the remote sends none.
                // Otherwise the image is downloaded again.
                if (localDataSize > 0
                    && (notModified || remoteLastModified == null || !lastModified.before(remoteLastModified)))
                {
                    bitmap = BitmapFactory.decodeFile(StorageUtils.getImagesDir() + "/" + new File(fileName).getName());
                    success = true;
                }
                // else, continue download process
                else
                {
                    // Download and cache file
                    success = downloadFile(url, fileName);
                }
            }
            else
            {
                // Download and cache file
                success = downloadFile(url, fileName);
            }

            if (connection != null)
            {
                connection.disconnect();
            }
            return success;
        }

        
        
        @Override
        protected void onCancelled()
        {
            cancelled = true;
        }
        
      
        
        @Override
        protected void onPostExecute(Object result)
        {
            // result is the Boolean returned by doInBackground. The listener is called only on
            // success and may receive a null bitmap.
            if ((Boolean)result && listener != null)
            {
                listener.onDownloaded(url, bitmap);
            }
            // References are dropped so the finished task no longer holds the listener or the
            // connection.
            url = null;
            listener = null;
            connection = null;
        }
    }



    
    static final class CacheCleanupTask extends AsyncTask<Object, Void, Object>
    {
        private CacheCleanupTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean success = true;

            // These top-level directories under the cache root are never removed.
            final List<String> ignoreDirectories = Arrays.asList("images", "prefetch", "driver");
            final List<String> ignoreFiles = Arrays.asList(".nomedia", "settings.json", "cache.json", "failsafe.json", "success.json");

            File cachePath = StorageUtils.toFile(StorageUtils.getCacheRoot());

            FileFilter cacheDirectoryFilter = new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    boolean accept = false;
                    // Plain files at the cache root are never accepted; only directories are
                    // candidates for deletion.
                    if (pathname.isDirectory())
                    {
                        if (ignoreDirectories.contains(pathname.getName()))
                        {
                            // Skipped: matches the ignoreDirectories list
                        }
                        else if (!DeviceInfo.isPackageInstalled(pathname.getName()))
                        {
                            accept = true;
                        }
                        else
                        {
                            File[] content = pathname.listFiles();
                            // Ignore files that may be present in the app directory
                            // and app exists, delete all if these are not present
                            int validFilesTotal = 0;
                            // A directory of an installed package is removed only if it holds
                            // nothing but the listed bookkeeping files. A null listing counts as
                            // empty.
                            if (content != null)
                            {
                                for (File f : content)
                                {
                                    if (!ignoreFiles.contains(f.getName()))
                                    {
                                        validFilesTotal++;
                                    }
                                }
                            }
                            if (validFilesTotal == 0)
                            {
                                accept = true;
                            }
                        }
                    }
                    return accept;
                }
            };

            // listFiles returns null when the root cannot be listed, and then nothing is deleted.
            File[] obsolete = cachePath.listFiles(cacheDirectoryFilter);

            if (obsolete != null)
            {
                for (File f : obsolete)
                {
                    StorageUtils.deleteRecursively(f);
                }
            }
            return success;
        }
    }
}
