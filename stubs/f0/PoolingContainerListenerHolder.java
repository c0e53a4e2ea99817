// Stand-in for androidx.customview.poolingcontainer's listener holder kept in a view tag.
package f0;

import java.util.ArrayList;

public final class PoolingContainerListenerHolder {
    public final ArrayList listeners = new ArrayList();
}
