/*
 * Supplies a value of type T through get, which takes no arguments.
 */
package games.my.mrgs.internal.functions;

public interface Provider<T> {
    T get();
}
