// Stand-in for androidx.customview.poolingcontainer's listener holder kept in a view tag.
package f0;

import java.util.ArrayList;

public final class a_2 {
    public final ArrayList a = new ArrayList();
}
