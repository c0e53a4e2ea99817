// Stand-in for the binary table library: the shared default the table readers create once.
package support;

public class SharedDefault {
    public static SharedDefault instance;
}
