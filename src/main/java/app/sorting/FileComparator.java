/*
 * Sorts newest first, then by name ignoring case, so two files with the same time order as "a.m3u"
 * before "B.m3u".
 */
package app.sorting;

import java.io.File;
import java.util.Comparator;

/**
 * Orders playlist candidates for the import chooser: newest first, then by name. The one order
 * serves any kind the caller passes (the settings scan passes 22).
 */
public final class FileComparator implements Comparator<File> {
    public FileComparator(int kind) {
    }

    @Override
    public int compare(File first, File second) {
        // Comparing second to first reverses the order, so the newer file sorts first.
        int byTime = Long.compare(second.lastModified(), first.lastModified());
        return byTime != 0 ? byTime : first.getName().compareToIgnoreCase(second.getName());
    }
}
