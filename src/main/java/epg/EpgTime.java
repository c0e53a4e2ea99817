/*
 * Local day arithmetic plus a two-file disk cache of guide programmes. save deletes the meta file,
 * writes the programme file, then writes the meta file last; load requires both files and a
 * matching source key, so an interrupted or failed save reads as no cache. Both are synchronized
 * on the instance, so a load never reads a file the same instance is still writing. lastUpdated
 * takes the save time from either path.
 */
package epg;

import android.util.Log;

import com.melvedor.player.epg.EpgManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The guide's local calendar days ({@link #dayIndex}) and its disk cache: {@link #cacheFile} holds
 * the programmes by channel key, {@link #metaFile} the source key they came from and the time they
 * were saved ({@link #lastUpdated}). androidx.activity.TargetRunnable case 11 clears it.
 */
public final class EpgTime {
    public volatile long lastUpdated;
    public final File cacheFile;
    public final File metaFile;

    public EpgTime(File dir) {
        this.cacheFile = new File(dir, "epg_cache.bin");
        this.metaFile = new File(dir, "epg_cache.meta");
    }

    /** The local calendar day number of an epoch-millisecond time. */
    public static long dayIndex(long ms) {
        // Shifts by the zone offset at that instant before dividing by a day's milliseconds: at
        // UTC+2, 79,200,000 (22:00 UTC on day 0) becomes 86,400,000, day 1; floorDiv keeps times
        // before the epoch on the correct day.
        return Math.floorDiv(ms + TimeZone.getDefault().getOffset(ms), 86400000L);
    }

    /** Writes the programmes and then the meta file, which marks the cache complete. */
    public synchronized void save(String sourceKey, Map<String, List<EpgManager.Program>> programs) {
        try {
            // Removing the meta first marks the cache incomplete for the whole time the programme
            // file is being rewritten.
            metaFile.delete();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)))) {
                // Iterating one copy keeps the count written equal to the entries that follow.
                Map<String, List<EpgManager.Program>> copy = new HashMap<>(programs);
                // Layout: channel count, then per channel a UTF key and programme count, then per
                // programme start, end and UTF title; load reads the same order. A string whose
                // encoding is over 65535 bytes throws here, leaving no meta file.
                out.writeInt(copy.size());
                for (Map.Entry<String, List<EpgManager.Program>> e : copy.entrySet()) {
                    out.writeUTF(e.getKey());
                    out.writeInt(e.getValue().size());
                    for (EpgManager.Program p : e.getValue()) {
                        out.writeLong(p.startTime);
                        out.writeLong(p.endTime);
                        out.writeUTF(p.title);
                    }
                }
            }
            long now = System.currentTimeMillis();
            try (DataOutputStream meta = new DataOutputStream(new FileOutputStream(metaFile))) {
                // A null key is stored as "", matching how load compares a null key.
                meta.writeUTF(sourceKey == null ? "" : sourceKey);
                meta.writeLong(now);
            }
            // Updated only once both files are fully written.
            lastUpdated = now;
        } catch (Exception e) {
            Log.w("EpgCache", "Failed to write EPG cache", e);
        }
    }

    /** The cached programmes if the cache is complete and from the given source, else null. */
    public synchronized Map<String, List<EpgManager.Program>> load(String sourceKey) {
        if (!metaFile.exists() || !cacheFile.exists()) return null;
        try {
            long saved;
            try (DataInputStream meta = new DataInputStream(new FileInputStream(metaFile))) {
                // A different source key means the cache belongs to another guide and is ignored.
                if (!meta.readUTF().equals(sourceKey == null ? "" : sourceKey)) return null;
                saved = meta.readLong();
            }
            Map<String, List<EpgManager.Program>> result = new HashMap<>();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    List<EpgManager.Program> list = new ArrayList<>();
                    for (int m = in.readInt(); m > 0; m--) {
                        long start = in.readLong();
                        long end = in.readLong();
                        // Start and end are read before the title to match the write order, though
                        // the constructor takes the title first.
                        list.add(new EpgManager.Program(in.readUTF(), start, end));
                    }
                    result.put(key, list);
                }
            }
            // The original save time is kept, not the time of reading.
            lastUpdated = saved;
            return result;
        } catch (Exception e) {
            Log.w("EpgCache", "Failed to read EPG cache", e);
            return null;
        }
    }
}
