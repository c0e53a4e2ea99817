// Stand-in for the media engine library: component released on its own thread.
package tasks;

public class ReleaseTarget {
}
