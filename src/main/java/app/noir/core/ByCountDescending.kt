/*
 * Orders (item, count) pairs by count, largest first, by swapping the arguments to compareValues.
 */
package app.noir.core

internal class ByCountDescending<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int = compareValues(b.second, a.second)
}
