/*
 * Holds two final values of independent types, set once in the constructor.
 */
package games.my.mrgs.utils;

/**
 * Two values.
 */
public class MRGSPair<F, S> {

    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
