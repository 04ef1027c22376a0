// Stand-in for the willowtreeapps Kotlin port of fuzzywuzzy, which no registry serves here. It has
// only the members this project calls and hands the matching on to the served me.xdrop:fuzzywuzzy.
package com.willowtreeapps.fuzzywuzzy.diffutils

class ExtractedResult(var string: String?, val score: Int, val index: Int)

object FuzzySearch {
    /** The choices that score at least [cutoff] against [query], best first. */
    fun extractSorted(query: String, choices: Collection<String>, cutoff: Int): List<ExtractedResult> =
        me.xdrop.fuzzywuzzy.FuzzySearch.extractSorted(query, choices, cutoff)
            .map { ExtractedResult(it.string, it.score, it.index) }
}
