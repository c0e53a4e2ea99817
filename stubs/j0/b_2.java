// Stand-in for emoji2's flatbuffer metadata table: a little-endian buffer with its root table and layout table.
package j0;

import java.nio.ByteBuffer;

public final class b_2 {
    /** Position of the root table. */
    public int a;
    public ByteBuffer b_3;
    /** Position of the root's layout (vtable). */
    public int c;
    /** Length of the layout table, its first short. */
    public int d;
}
