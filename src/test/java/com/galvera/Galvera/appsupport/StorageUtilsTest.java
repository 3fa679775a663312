/*
 * Checks StorageUtils under Robolectric with MyActivity as the host. It covers the folders
 * StorageUtils reports and their .nomedia markers, text reads with and without line ends, renaming
 * that refuses an existing target, and deletion of stale files and whole directories. It also
 * checks that reads of missing paths give null and that folders fall back under the cache dir when
 * no activity is held.
 */
package com.galvera.Galvera.appsupport;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;

import com.galvera.Galvera.communication.ActivityHolder;
import com.ixderex.main.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {
    @Test
    public void foldersReadWriteRenameDelete() throws IOException {
        Activity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        String root = Environment.getExternalStorageDirectory() + "/.GalveraCache", galvera = activity.getFilesDir() + "/galvera";
        // The order matters: entry 0 is the cache root, and entries 1 to 4 are compared as one
        // list.
        String[] dirs = {StorageUtils.getCacheDir(), StorageUtils.getImagesDir(), StorageUtils.getGalveraDir(), StorageUtils.getPrefetchDir(), StorageUtils.getSessionsDir()};
        assertTrue(dirs[0].endsWith("/.GalveraCache/com.ixderex.main")); // kept for the process: an earlier test's root may precede it
        assertEquals(Arrays.asList(root + "/images", galvera, galvera + "/prefetch", activity.getExternalCacheDir() + "/sessions"), Arrays.asList(dirs).subList(1, 5));
        for (String dir : dirs) {
            // The test writes no .nomedia file itself, so each one comes from StorageUtils or the
            // activity's setup.
            assertTrue(dir, new File(dir, ".nomedia").isFile());
        }

        String a = galvera + "/a.txt", b = galvera + "/b.txt";
        assertTrue(StorageUtils.writeFile(a, "one\ntwo"));
        // With true, readFile adds a line end after each line, so "one\ntwo" comes back with a
        // trailing "\n"; with false, the lines are joined with nothing between them.
        assertEquals("one\ntwo\n", StorageUtils.readFile(a, true));
        assertEquals("onetwo", StorageUtils.readFile(a, false));
        assertTrue(StorageUtils.renameFile(a, b));
        StorageUtils.writeFile(a, "new");
        // a exists again and b is still there, so renaming onto b throws rather than overwriting
        // it; the next check shows that b kept its first content.
        assertThrows(IOException.class, () -> StorageUtils.renameFile(a, b));
        assertEquals("one\ntwo", new String(StorageUtils.readBytes(b)));

        File stale = new File(galvera, "old.txt"), nested = new File(galvera + "/x/y/z.txt");
        StorageUtils.writeFile(stale.getPath(), "old");
        // The file is backdated six days, so deleteIfStale removes it, while a, which was just
        // written, survives.
        stale.setLastModified(System.currentTimeMillis() - 6L * 24 * 3600 * 1000);
        StorageUtils.deleteIfStale(stale.getPath());
        StorageUtils.deleteIfStale(a);
        assertFalse(stale.exists());
        assertTrue(new File(a).exists());
        nested.getParentFile().mkdirs();
        StorageUtils.writeFile(nested.getPath(), "z");
        // deleteDirectory removes x together with the nested y and z.txt.
        StorageUtils.deleteDirectory(galvera + "/x");
        assertFalse(new File(galvera + "/x").exists());

        assertNull(StorageUtils.readFile(galvera + "/missing.txt", true));
        // The galvera folder exists, yet readFile gives null, as it does for a missing file.
        assertNull(StorageUtils.readFile(galvera, true)); // there, but no file to open
    }

    @Test
    public void withoutActivityFoldersGoUnderTheCacheDir() {
        Robolectric.buildActivity(MyActivity.class).setup();
        String cache = StorageUtils.getCacheDir();
        // With no activity held, the galvera and sessions folders go under the cache dir that was
        // read before the activity was cleared.
        ActivityHolder.setActivity(null);
        assertEquals(cache + "/galvera", StorageUtils.getGalveraDir());
        assertEquals(cache + "/sessions", StorageUtils.getSessionsDir());
    }
}
