// Stand-in for androidx LinearLayoutManager.SavedState: the restored anchor position.
package a3;

public final class v_2 {
    public int k = -1;
}
