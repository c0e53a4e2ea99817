// Stand-in for the media engine library: receiver of a load's result.
package load;

public interface LoadListener {
    void deliver(Object result);
}
