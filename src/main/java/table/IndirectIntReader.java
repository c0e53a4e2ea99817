package table;

/**
 * Reads an int32 value through the field at vtable slot 6 and one indirection.
 */
public final class IndirectIntReader extends TableBase {
    /**
     * A zero vtable entry means the field is absent, so 0 is returned.
     */
    public final int readIndirectInt() {
        int fieldOffset = readVtableShort(6);
        if (fieldOffset == 0) {
            return 0;
        }

        // The stored int is relative to its own position, so it is added back.
        int targetOffset = fieldOffset + position;
        int relativeTarget = buffer.getInt(targetOffset);
        return buffer.getInt(relativeTarget + targetOffset);
    }
}
