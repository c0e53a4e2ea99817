// Stand-in for androidx.core.provider.FontRequest: a downloadable-font query to a provider.
package j;

import java.util.List;

public final class FontRequest {
    /**
     * The arguments are ignored in this stub, unlike androidx, which keeps them for its getters.
     */
    public FontRequest(String authority, String packageName, String query, List certificates) {
    }
}
