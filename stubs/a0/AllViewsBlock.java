// Stand-in for androidx.core.view's "all views" sequence block (the View.allViews lambda): a view and then its descendants, depth first.
package a0;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class AllViewsBlock extends l5.RestrictedSuspendLambda {
    public final View root;

    public AllViewsBlock(View root, Object completion) {
        this.root = root;
    }

    /**
     * Here create returns a depth-first Iterator over the views, whereas the Kotlin block's create
     * returns a new block bound to the given scope.
     */
    @Override
    public Object create(Object iterator, Object completion) {
        ArrayDeque<View> pending = new ArrayDeque<>();
        pending.push(root);
        return new Iterator<View>() {
            @Override
            public boolean hasNext() {
                return !pending.isEmpty();
            }

            @Override
            public View next() {
                if (pending.isEmpty()) {
                    throw new NoSuchElementException();
                }
                View view = pending.pop();
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    for (int i = group.getChildCount() - 1; i >= 0; i--) {
                        pending.push(group.getChildAt(i));
                    }
                }
                return view;
            }
        };
    }
}
