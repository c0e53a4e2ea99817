/*
 * Holds one shared SharedDefaults instance, used as the metadata decoder factory.
 */
package metadata;

import androidx.fragment.app.SharedDefaults;

public interface Defaults {
    SharedDefaults defaultInstance = new SharedDefaults();
}
