// Stand-in for androidx LinearLayoutManager.SavedState: the restored anchor position.
package a3;

public final class SavedState {
    public int mAnchorPosition = -1;
}
