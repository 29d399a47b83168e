/*
 * Adapts apps to Kotlin's Grouping, so eachCount, fold and similar calls bucket them by category
 * name localized to lang.
 */
package app.noir.core

internal class LocalizedCategoryGrouping(
    private val source: Iterable<AppEntry>,
    private val lang: Lang,
) : Grouping<AppEntry, String> {
    override fun sourceIterator(): Iterator<AppEntry> {
        return source.iterator()
    }

    override fun keyOf(element: AppEntry): String {
        return element.category.localized(lang)
    }
}
