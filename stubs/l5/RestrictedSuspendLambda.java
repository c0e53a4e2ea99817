// Stand-in for a Kotlin sequence-builder block (RestrictedSuspendLambda): started with the iterator that consumes it, it returns the producer of its items.
package l5;

public abstract class RestrictedSuspendLambda {
    public abstract Object create(Object iterator, Object completion);
}
