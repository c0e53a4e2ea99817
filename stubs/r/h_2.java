// Stand-in for androidx.core FileProvider's path strategy: an authority and its named root folders.
package r;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class h_2 {
    public final String a;
    public final Map<String, File> b = new HashMap<>();

    public h_2(String authority) {
        this.a = authority;
    }
}
