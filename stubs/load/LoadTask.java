// Stand-in for the media engine library: a load with an optional result listener.
package load;

public class LoadTask {
    public LoadListener listener;
}
