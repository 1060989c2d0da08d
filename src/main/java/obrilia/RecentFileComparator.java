/*
 * Orders RecentFile entries by their last-loaded time, newest first, for use with raw collections.
 */
package obrilia;

import com.google.common.primitives.Longs;

import java.util.Comparator;

import aldero.workbench.globalPreferences.RecentFile;
import aldero.workbench.globalPreferences.RecentFiles;

public class RecentFileComparator
        implements Comparator {

    final RecentFiles files;

    public RecentFileComparator(RecentFiles files) {
        this.files = files;
    }

    /**
     * Negating Guava's Longs.compare reverses the order, so a file loaded later sorts before one
     * loaded earlier.
     */
    public int compareByLastLoaded(RecentFile a, RecentFile b) {
        // most recent first
        return -Longs.compare(a.getLastLoaded(), b.getLastLoaded());
    }

    @Override
    public int compare(Object a, Object b) {
        return compareByLastLoaded((RecentFile) a, (RecentFile) b);
    }
}
