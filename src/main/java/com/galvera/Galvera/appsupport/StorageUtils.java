package com.galvera.Galvera.appsupport;

import android.app.Activity;
import android.os.Environment;

import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.config.WebAppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Data storage related utility class
 *
 */
public final class StorageUtils
{
    /** Galvera data storage folder name */
    private static String folderName = "galvera";
    
    /** Internal variables */
    private static boolean prefetchDirCreated = false;
    private static String cacheDir = null;
    
    /**
     * Convert given path string to file object -> file
     * @param path Path as string
     * @return File object
     */
    public static File toFile(String path)
    {
        return new File(path);
    }
    
    
    
    /**
     * Function that returns storage location of the plugin,
     * .GalveraCache in the external storage directory.
     * 
     * @return Cache root as string
     */
    public static String getCacheRoot()
    {
        // Every call creates the root directory and its .nomedia file if they are missing.
        String root = Environment.getExternalStorageDirectory().toString() + "/.GalveraCache";
        return StorageUtils.ensureDir(root);
    }
    
    
    /**
     * Reads the file from given path using keepNewLines argument to indicate preference of keeping original
     * newlines in file
     * 
     * @param path Path to file
     * @param keepNewLines Boolean indicating whether to keep newlines in file
     * @return Read file as string if successful or null if not
     */
    public static String readFile(String path, boolean keepNewLines)
    {
        String rv = null;
        File f = StorageUtils.toFile(path);
        StringBuilder sb = new StringBuilder();

        if (f != null && f.exists() && f.canRead())
        {
            BufferedReader br = null;
            try
            {
                br = new BufferedReader(new FileReader(f));
                String line;
                // readLine strips line terminators. With keepNewLines, a '\n' is appended to every
                // line, including the last, even if the file did not end with one.
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                    if (keepNewLines)
                    {
                        sb.append('\n');
                    }
                }
                rv = sb.toString();
            }
            catch(Exception ex)
            {
            }
            finally
            {
               try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (IOException e)
            {
            }
            }
        }
        
        return rv;
    }

    
    
    /**
     * Recursively delete folder and its contents.
     * @param fileOrDirectory File or directory to delete
     */
    public static void deleteRecursively(File fileOrDirectory)
    {
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory())
        {
            // Children are deleted first, because delete() fails on a non-empty directory. A
            // listing that fails gives null and no children.
            File[] children = fileOrDirectory.listFiles();
            for (File child : children == null ? new File[0] : children)
            {
                if (child.isDirectory())
                {
                    StorageUtils.deleteRecursively(child);
                }
                else
                {
                    StorageUtils.deleteFileIfExists(child);
                }
            }
        }
        // This also runs for a plain file passed in directly.
        fileOrDirectory.delete();
    }
    
    
    /**
     * Rename file. Fails if the destination file exists.
     * 
     * @param from Name of the source file
     * @param to Name of the destination file
     * @return boolean result
     * @throws IOException When destination file exist
     */
    public static boolean renameFile(String from, String to) throws IOException
    {
        boolean rv = false;
        File f0 = new File(from);
        File f1 = new File(to);
        // The check runs first so an existing destination is reported by an exception rather than
        // by a false result.
        if (f1.exists())
        {
            throw new IOException("file exists");
        }

        rv = f0.renameTo(f1);
        return rv;
    }
    
    
    /**
     * Deletes a file.
     */
    private static void deleteFileIfExists(File file)
    {
        if (file.exists())
        {
            file.delete();
        }
    }

    
    /**
     * Creates a direcory.
     * @return boolean result
     */
    public static boolean createDirectory(String directory)
    {
        boolean rv = false;
        File dir = StorageUtils.toFile(directory);
        // The result is false when the directory already exists, so false does not mean the
        // directory is absent.
        if (!dir.exists())
        {
            rv = dir.mkdirs();
        }
        return rv;
    }
    
    /**
     * Writes given data string to given path
     * @param path Path to file
     * @param data Data as string
     * @return boolean result
     */
    public static boolean writeFile(String path, String data)
    {
        boolean rv = false;
        File f = StorageUtils.toFile(path);

        try (FileOutputStream out = new FileOutputStream(f))
        {
            out.write(data.getBytes());
            out.flush();
            out.close();
            rv = true;
        }
        catch (Exception ex)
        {
        }
        return rv;
    }

    
    
    /**
     * Check if prefetch directory is created
     * @return boolean result
     */
    public static boolean isPrefetchDirCreated()
    {
        return prefetchDirCreated;
    }
    
    /**
     * Private helper method to construct prefetch data dir path inside the galvera dir
     * @return Prefetch path as string
     */
    private static String buildPrefetchPath()
    {
        String galveraStorageDir = buildGalveraDir() + "/prefetch";
        return galveraStorageDir;
    }


    
    /**
     * Ensure that directory and nomedia file are created
     * @param directory Directory path
     * @return The given directory
     */
    private static String ensureDir(String directory)
    {
        StorageUtils.createDirectory(directory);
        // A .nomedia file keeps the Android media scanner from indexing the directory.
        if (!StorageUtils.exists(directory + "/.nomedia"))
        {
            StorageUtils.writeFile(directory + "/.nomedia", "");
        }
        return directory;
    }

    /**
     * Check if given file exists based on specified path
     *
     * @param filePath Path to file
     * @return boolean
     */
    public static boolean exists(String filePath)
    {
        boolean exists = false;
        File file = new File(filePath);
        if (file != null && file.exists())
        {
            exists = true;
        }
        return exists;
    }
    
    
    /**
     * Check if prefetch directory doesn't exist and if not, try creating it
     * and return path to prefetch dir.
     * 
     * @return Prefetch data dir as string
     */
    public static String getPrefetchDir()
    {
        // The flag becomes true only when mkdirs actually created the directory, but ensureDir
        // below creates it in any case.
        if (!prefetchDirCreated)
        {
            prefetchDirCreated = StorageUtils.createDirectory(buildPrefetchPath());
        }

        return StorageUtils.ensureDir(buildPrefetchPath());
    }
    
    
    
    /**
     * Reads the whole file at the given path into a byte array.
     * 
     * @param filePath Path to file
     * @return Read bytes; empty if the file could not be read
     */
    public static byte[] readBytes(String filePath)
    {
        File file = StorageUtils.toFile(filePath);
        byte[] buffer = null;
        InputStream is = null;
        ByteArrayOutputStream tmp = null;

        try
        {
            tmp = new ByteArrayOutputStream();
            buffer = new byte[1024 * 4];
            int n = 0;
            is = new FileInputStream(file);
            while ((n = is.read(buffer)) != -1)
            {
                tmp.write(buffer, 0, n);
            }
        }
        catch (FileNotFoundException e1)
        {
        }
        catch (IOException e2)
        {
        }
        finally
        {
            if (tmp != null)
            {
                try
                {
                    tmp.close();
                }
                catch (IOException e)
                {
                }
            }
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        // Returns the bytes read so far, which is an empty array when the file is missing.
        return tmp.toByteArray();
    }
    
    /**
     * Get galvera storage dir.
     * 
     * @return String directory as string
     */
    public static String getGalveraDir()
    {
        return StorageUtils.ensureDir(buildGalveraDir());
    }
    
    
    /**
     * Remove file path if current time - lastModified is greater than 5 days (1000 * 60 * 60 * 24 * 5)
     * 
     * @param path Path to file
     */
    public static void deleteIfStale(String path)
    {
        File file = StorageUtils.toFile(path);
        long time = System.currentTimeMillis();
        // 1000*60*60*24*5 = 432,000,000 ms, which still fits in an int.
        long fiveDays = (1000 * 60 * 60 * 24 * 5);

        if (file.exists() && file.lastModified() < (time - fiveDays))
        {
            StorageUtils.deleteFileIfExists(file);
        }
    }

    
    
    /**
     * Delete given path if exists.
     * @param path Path to file
     */
    public static void deletePath(String path)
    {
        StorageUtils.deleteFileIfExists(StorageUtils.toFile(path));
    }
    
    /**
     * Try to delete directory and its contents.
     * @param path Path to directory
     */
    public static void deleteDirectory(String path)
    {
        File target = StorageUtils.toFile(path);
        StorageUtils.deleteRecursively(target);
    }
    
    /**
     * Get images directory as string
     * @return Images directory
     */
    public static String getImagesDir()
    {
        String cacheRoot = StorageUtils.getCacheRoot();
        return StorageUtils.ensureDir(cacheRoot + "/images");
    }
    
    
    public static String getDriverDir()
    {
        String path = null;
        String cacheRoot = StorageUtils.getCacheRoot();
        String architecture = GalveraNativeBridge.getString("ndkArch", "unknown");
        path = StorageUtils.ensureDir(cacheRoot + "/driver/" + architecture);
        return path;
    }
    
    /**
     * Get cache directory as string. Cache directory is at path <cache root>/<package-name>
     */
    public static String getCacheDir()
    {
        // The path is computed once and then reused for the life of the process.
        if (StorageUtils.cacheDir == null)
        {
            String suffix = "";
            
            // Try to retrieve package name
            Activity activity = ActivityHolder.getActivity();
            if (activity != null)
            {
                suffix = "/" + activity.getComponentName().getPackageName();
            }
            else
            {
                String packageName = GalveraNativeBridge.getString("package_name", "");
                if (packageName.length() > 0)
                {
                    suffix = "/" + packageName;
                }
            }
            
            // Use sane defaults if none were set
            boolean standalone = WebAppSettings.isStandaloneApp();
            // A standalone app always uses the fixed suffix, whatever package name was found.
            if (standalone || suffix == null || suffix.length() == 0)
            {
                suffix = "/com.galvera.everyplayapp";
            }

            StorageUtils.cacheDir = StorageUtils.getCacheRoot() + suffix;
            StorageUtils.ensureDir(StorageUtils.cacheDir);
        }

        return StorageUtils.cacheDir;
    }
    
    /**
     * Get file length of given file path as long value
     * @param path Path to file
     * @return File length or -1 if the file doesn't exist
     */
    public static long getFileLength(String path)
    {
        long length = -1;
        File local = StorageUtils.toFile(path);
        if (local != null && local.exists())
        {
            length = local.length();
        }
        return length;
    }

    /**
     * Get analytics dir
     * 
     * @return String directory
     */
    public static String getAnalyticsDir()
    {
        return StorageUtils.ensureDir(StorageUtils.buildGalveraDir() + "/analytics");
    }
    
    
    /**
     * Get video sessions dir
     * 
     * @return Sessions directory as string
     */
    public static String getSessionsDir()
    {
        Activity activity = ActivityHolder.getActivity();
        String externalDir = null;

        if (activity != null && activity.getApplicationContext() != null
                && activity.getApplicationContext().getExternalCacheDir() != null)
        {
            externalDir = activity.getApplicationContext().getExternalCacheDir().getPath();
        }
        // Without an activity or its external cache dir, the sessions go under the cache dir.
        return StorageUtils.ensureDir((externalDir != null ? externalDir : StorageUtils.getCacheDir()) + "/sessions");
    }

    
    
    /**
     * Helper method to construct plugin data storage path inside the application's files directory
     * @return Galvera dir path as string
     */
    private static String buildGalveraDir()
    {
        String galveraDir = null;
        Activity activity = ActivityHolder.getActivity();
        if (activity != null && activity.getApplicationContext() != null
                && activity.getApplicationContext().getFilesDir() != null)
        {
            galveraDir = activity.getApplicationContext().getFilesDir().getPath();
        }

        // Without an activity or its files dir, the folder goes under the cache dir.
        galveraDir = (galveraDir != null ? galveraDir : StorageUtils.getCacheDir()) + "/" + folderName;

        return galveraDir;
    }
    
    /**
     * Get last modified date of given path, e.g. a file.
     * 
     * @param path Path to file
     * @return Last modified date
     */
    public static Date getLastModified(String path)
    {
        // Get last modified date
        File tmpFile = new File(path);
        // lastModified() is 0 for a missing file, which gives the epoch as the Date.
        Date oldLastModified = new Date(tmpFile.lastModified());
        return oldLastModified;
    }
    
    public static FileOutputStream openOutputStream(String targetPath)
    {
        FileOutputStream ret = null;
        File tmp = new File(targetPath);
        try
        {
            ret = new FileOutputStream(tmp);
        }
        catch (Exception ex){}
        // Returns null when the file cannot be opened.
        return ret;
    }

}
