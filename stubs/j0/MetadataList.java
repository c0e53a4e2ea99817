// Stand-in for emoji2's flatbuffer metadata table (MetadataList): a little-endian buffer with its root table and layout table.
package j0;

import java.nio.ByteBuffer;

public final class MetadataList {
    /** Position of the root table. */
    public int bb_pos;
    public ByteBuffer bb;
    /** Position of the root's layout (vtable). */
    public int vtable_start;
    /** Length of the layout table, its first short. */
    public int vtable_size;
}
