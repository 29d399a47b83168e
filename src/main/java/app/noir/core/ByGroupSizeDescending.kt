/*
 * Orders key-to-app-list pairs by list size, largest group first; groups of equal size compare as
 * zero.
 */
package app.noir.core

internal class ByGroupSizeDescending<T> : Comparator<Pair<T, List<AppEntry>>> {
    override fun compare(a: Pair<T, List<AppEntry>>, b: Pair<T, List<AppEntry>>): Int = compareValues(b.second.size, a.second.size)
}
