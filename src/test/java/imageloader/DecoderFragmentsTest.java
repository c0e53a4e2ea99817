/*
 * Tests decoder parts of the image loader. Option values act as cache-key entries compared by key
 * alone, and Options returns a stored value or the option's default and feeds every stored entry
 * to a digest updater. StreamReader reads big-endian values and signals the end of input, and
 * FileDescriptorDecoder rewinds the descriptor so each HeaderParser starts at byte 0.
 */
package imageloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import decoder.FileDescriptorDecoder;
import decoder.HeaderParser;
import decoder.Option;
import decoder.Options;
import decoder.StreamReader;

import io.EndOfStreamException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pool.BytePool;

/** The image loader's decoder fragments: options as cache keys, the header byte reader, the fd decoder. */
@RunWith(RobolectricTestRunner.class)
public class DecoderFragmentsTest {
    @Test
    public void optionsAreNamedByKeyAlone() {
        // Two options with the same key are equal whatever their default values are.
        assertEquals(Option.of("k", 1), Option.of("k", 2));
        assertNotEquals(Option.of("k", 1), Option.of("j", 1));
        assertEquals("Option{key='k'}", Option.of("k", 1).toString());
        // Both an empty and a null key are refused when the option is built.
        assertThrows(IllegalArgumentException.class, () -> Option.of("", 1));
        assertThrows(IllegalArgumentException.class, () -> Option.of(null, 1));
    }

    @Test
    public void optionsFallBackToDefaultsAndFeedTheDigestInOrder() throws Exception {
        List<String> fed = new ArrayList<>();
        // The updaters record key and value as text instead of hashing, so the order and contents
        // fed to the digest can be checked.
        Option size = new Option("size", 10, (key, value, digest) -> fed.add(new String(key) + "=" + value));
        Option name = new Option("name", "x", (key, value, digest) -> fed.add(new String(key) + "=" + value));
        Options options = new Options();
        // Nothing is stored for size yet, so its default of 10 comes back.
        assertEquals(10, options.getValue(size));
        options.values.put(size, 20);
        options.values.put(name, null);
        // A stored null is a value, not an absent option.
        assertNull(options.getValue(name));
        assertEquals(20, options.getValue(size));

        options.updateDiskCacheKey(MessageDigest.getInstance("SHA-256"));
        // Entries are fed in the order they were stored, size before name, and a stored null is
        // passed as it is.
        assertEquals(List.of("size=20", "name=null"), fed);
        // After feeding, the option holds its key encoded as UTF-8 bytes.
        assertArrayEquals("size".getBytes("UTF-8"), size.cachedKeyBytes);
    }

    @Test
    public void streamReaderReadsBigEndianAndReportsTheEnd() throws Exception {
        StreamReader reader = new StreamReader(new ByteArrayInputStream(new byte[] {0x12, 0x34, 5, 6, 7}));
        // Bytes 0x12 then 0x34 are read high byte first: 0x12 * 256 + 0x34 = 4660.
        assertEquals(4660, reader.readUnsignedShort());
        // A negative count skips nothing and reports 0.
        assertEquals(0, reader.skip(-1));
        // This skips byte 5, leaving 6 and 7.
        assertEquals(1, reader.skip(1));
        byte[] buffer = new byte[4];
        // Only two bytes are left: a short read returns the count.
        assertEquals(2, reader.readFully(buffer, 4));
        // The two bytes left land at the start of the buffer: 6 in slot 0, 7 in slot 1.
        assertEquals(7, buffer[1]);
        // Once the input is empty, readFully throws instead of returning 0.
        assertThrows(EndOfStreamException.class, () -> reader.readFully(buffer, 4));
        assertThrows(EndOfStreamException.class, reader::readByte);
    }

    @Test
    public void fileDescriptorDecoderRewindsForEachParse() throws Exception {
        File file = File.createTempFile("header", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});
        // Left open: closing a descriptor needs reflective access the host JVM refuses here.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        FileDescriptorDecoder decoder = new FileDescriptorDecoder(new ParcelFileDescriptorRewinder(fd), new BytePool());
        // The parser reads only the first two bytes of whatever stream it is given.
        HeaderParser firstShort = (stream, pool) -> new StreamReader(stream).readUnsignedShort();

        // The file starts with 0xFF, 0xD8, read big-endian as 0xFFD8.
        assertEquals(0xFFD8, decoder.decode(firstShort));
        // The descriptor is rewound after each parse, so a second one sees the same header.
        assertEquals(0xFFD8, decoder.decode(firstShort));
    }
}
