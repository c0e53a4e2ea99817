package app.sorting;

import java.io.File;
import java.util.Comparator;

/**
 * Orders playlist candidates for the import chooser: newest first, then by name. The kind is the
 * comparator variant; the settings scan uses 22.
 */
public final class FileComparator implements Comparator<File> {
    public final int kind;

    public FileComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(File first, File second) {
        int byTime = Long.compare(second.lastModified(), first.lastModified());
        return byTime != 0 ? byTime : first.getName().compareToIgnoreCase(second.getName());
    }
}
