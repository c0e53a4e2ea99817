/*
 * Robolectric asks this class for each temporary folder by name. The one data folder is
 * redirected, and all others stay fresh for each run.
 */
package com.melvedor.player.start;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.util.TempDirectory;

/**
 * The device's storage across runs: Robolectric gives every run new temporary folders, so the app's data folder
 * is put at {@code start.data} (target/start/data) instead, the same path in every run, as a device keeps one data
 * folder; a path the app stored still names its file after a restart.
 */
final class HostStorage extends TempDirectory {
    @Override
    public Path createIfNotExists(String name) {
        if (!name.endsWith("-dataDir")) {
            return super.createIfNotExists(name);
        }
        // Without the start.data property, the relative path target/start/data is resolved against
        // the working directory.
        Path kept = new File(System.getProperty("start.data", "target/start/data")).getAbsoluteFile().toPath();
        try {
            // createDirectories also makes missing parents and returns normally when the folder
            // already exists, so later runs reuse it.
            return Files.createDirectories(kept);
        } catch (IOException e) {
            // The override cannot throw IOException, so the failure is wrapped.
            throw new UncheckedIOException(e);
        }
    }
}
