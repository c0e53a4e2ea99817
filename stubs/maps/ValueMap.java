// Stand-in for the image loader's array map (SimpleArrayMap): an insertion-ordered key/value map compared by content.
package maps;

import java.util.ArrayList;
import java.util.Objects;

public class ValueMap {
    public int size;
    /**
     * Entries stay in insertion order and are found by linear search; androidx SimpleArrayMap
     * sorts them by key hash and binary-searches, so keyAt indices differ.
     */
    private final ArrayList<Object> keys = new ArrayList<>();
    private final ArrayList<Object> vals = new ArrayList<>();

    public Object keyAt(int index) {
        return keys.get(index);
    }

    public Object valueAt(int index) {
        return vals.get(index);
    }

    public boolean containsKey(Object key) {
        return keys.contains(key);
    }

    public Object getOrDefault(Object key, Object defaultValue) {
        int i = keys.indexOf(key);
        return i < 0 ? defaultValue : vals.get(i);
    }

    /** Stores value under key (replacing an equal key's value); returns the previous value. */
    public Object put(Object key, Object value) {
        int i = keys.indexOf(key);
        if (i >= 0) {
            return vals.set(i, value);
        }
        keys.add(key);
        vals.add(value);
        size = keys.size();
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Unlike SimpleArrayMap, a plain java.util.Map is never equal here.
        if (!(o instanceof ValueMap)) {
            return false;
        }
        ValueMap other = (ValueMap) o;
        if (other.size != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            Object key = keys.get(i);
            if (!other.containsKey(key) || !Objects.equals(vals.get(i), other.getOrDefault(key, null))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < size; i++) {
            h += Objects.hashCode(keys.get(i)) ^ Objects.hashCode(vals.get(i));
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys.get(i)).append('=').append(vals.get(i));
        }
        return sb.append('}').toString();
    }
}
