/*
 * Row view type ids for a list adapter; COUNT is the number of types.
 */
package com.example.comiclab.ui.browser.bookcase

object BookcaseRowViewTypes {
    const val REGULAR = 0
    const val BOOKCASE = 1
    const val COUNT = 2

    fun forBookcase(isBookcase: Boolean): Int {
        return if (isBookcase) BOOKCASE else REGULAR
    }
}
