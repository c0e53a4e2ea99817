// Stand-in for androidx.core.util.Consumer: a one-argument callback.
package function;

public interface Consumer {
    void accept(Object value);
}
