/*
 * Direction a bookcase drag commits to, which stays undecided until it is chosen.
 */
package com.example.comiclab.ui.browser.bookcase

enum class BookcaseGestureDirection {
    UNDECIDED,
    HORIZONTAL,
    VERTICAL
}
