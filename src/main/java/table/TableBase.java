/*
 * Reads table fields from a ByteBuffer. readVtableShort returns the short at offset plus slot, or
 * 0 when the slot lies past vtableLength.
 */
package table;

import java.nio.ByteBuffer;

import support.SharedDefault;

public abstract class TableBase {
    public ByteBuffer buffer;
    public int position;
    public int offset;
    public int vtableLength;

    public TableBase() {
        if (SharedDefault.instance == null) {
            SharedDefault.instance = new SharedDefault();
        }
    }

    public final int readVtableShort(int slotOffset) {
        return slotOffset < vtableLength ? buffer.getShort(offset + slotOffset) : 0;
    }
}
