package metadata;

import androidx.fragment.app.r_2;

public interface Defaults {
    /**
     * One shared instance; every user of this field gets the same object.
     */
    r_2 defaultInstance = new r_2();
}
