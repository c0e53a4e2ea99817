// Stand-in for Kotlin's sequence-builder iterator: yields what its producer (field n) produces.
package v5;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class d_2 implements Iterator {
    /** The producer of the items, set by the block that fills this iterator. */
    public Object n;

    @Override
    public boolean hasNext() {
        return n != null && ((Iterator) n).hasNext();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return ((Iterator) n).next();
    }
}
