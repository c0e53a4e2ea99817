// Stand-in for a Kotlin sequence-builder block: started with the iterator that consumes it, it returns the producer of its items.
package l5;

public abstract class a_2 {
    public abstract Object e(Object iterator, Object completion);
}
