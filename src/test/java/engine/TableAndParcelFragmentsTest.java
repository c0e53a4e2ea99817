/*
 * Checks two binary helpers in isolation: IndirectIntReader, which looks up a field through a
 * little-endian vtable slot and then follows a relative offset to an int, and ParcelablePair,
 * which must read back from a Parcel exactly what it wrote. The reader's fields are set directly,
 * so the bytes are laid out by hand with a vtable at 0 and the table at 16.
 */
package engine;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parcel.ParcelablePair;
import table.IndirectIntReader;

/** The binary table reader and the parcelable pair. */
@RunWith(RobolectricTestRunner.class)
public class TableAndParcelFragmentsTest {
    @Test
    public void indirectIntFollowsSlotSixAndItsRelativeOffset() {
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(6, (short) 8);   // vtable slot 6: the field sits 8 bytes into the table
        buffer.putInt(24, 12);           // the field (table at 16): a target 12 bytes further on
        // The target is reached as field position 24 plus the stored 12, giving 36, so the offset
        // counts from the field itself and not from the table start.
        buffer.putInt(36, 4242);
        IndirectIntReader reader = new IndirectIntReader();
        reader.buffer = buffer;
        reader.offset = 0;
        reader.position = 16;
        // A length of 8 covers vtable bytes 0 to 7, so slot 6, the two bytes at 6 and 7, lies
        // inside it.
        reader.vtableLength = 8;
        assertEquals(4242, reader.readIndirectInt());

        // A vtable too short to hold slot 6 means the field is absent.
        reader.vtableLength = 6;
        assertEquals(0, reader.readIndirectInt());
    }

    @Test
    public void pairSurvivesAParcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        new ParcelablePair("name", "value").writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must go back to 0 before
        // createFromParcel reads the two strings.
        parcel.setDataPosition(0);
        ParcelablePair copy = ParcelablePair.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("name", copy.first);
        assertEquals("value", copy.second);
        assertEquals(3, ParcelablePair.CREATOR.newArray(3).length);
    }
}
