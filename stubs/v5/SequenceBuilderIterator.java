// Stand-in for Kotlin's sequence-builder iterator (SequenceBuilderIterator): yields what its producer (field nextStep) produces.
package v5;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SequenceBuilderIterator implements Iterator {
    /** The producer of the items, set by the block that fills this iterator. */
    public Object nextStep;

    @Override
    public boolean hasNext() {
        return nextStep != null && ((Iterator) nextStep).hasNext();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return ((Iterator) nextStep).next();
    }
}
