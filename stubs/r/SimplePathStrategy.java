// Stand-in for androidx.core FileProvider's path strategy (SimplePathStrategy): an authority and its named root folders.
package r;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class SimplePathStrategy {
    public final String mAuthority;
    public final Map<String, File> mRoots = new HashMap<>();

    public SimplePathStrategy(String authority) {
        this.mAuthority = authority;
    }
}
