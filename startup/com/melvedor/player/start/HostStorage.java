package com.melvedor.player.start;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The device's storage across runs: Robolectric gives every run new data folders, so the start keeps the app's
 * data folder in {@code start.data} (target/start/data), puts it in place before the App starts and saves it back
 * when it ends.
 */
final class HostStorage {
    private HostStorage() {
    }

    static void restore(Path dataDir) {
        copy(kept(), dataDir);
    }

    static void save(Context context) {
        Path kept = kept();
        delete(kept);
        copy(context.getDataDir().toPath(), kept);
    }

    private static Path kept() {
        return new File(System.getProperty("start.data", "target/start/data")).toPath();
    }

    private static void copy(Path from, Path to) {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            System.out.println("start: app data not copied: " + e);
        }
    }

    private static void delete(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            System.out.println("start: old app data not removed: " + e);
        }
    }
}
