/*
 * Checks that a recent-files list written to XML by RecentFilesStore loads back with the same
 * entries.
 */
package obrilia;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import aldero.workbench.globalPreferences.RecentFiles;

public class RecentFilesStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recentFilesSurviveSaveAndLoad() throws Exception {
        File xml = new File(tmp.getRoot(), "recentFiles.xml");
        RecentFilesStore store = new RecentFilesStore();
        // Loading a file that does not exist yet gives an empty list.
        assertEquals(0, store.load(xml).getEntries().size());
        RecentFiles files = new RecentFiles();
        files.add(new File("/tmp/a.com"), 1000);
        files.add(new File("/tmp/b.exe"), 2000);
        store.save(files, xml);
        RecentFiles loaded = store.load(xml);
        // The two entries and their numbers must come back equal after a save and load.
        assertEquals(files.getEntries(), loaded.getEntries());
    }
}
