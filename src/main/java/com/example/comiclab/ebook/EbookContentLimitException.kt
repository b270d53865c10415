/*
 * Unchecked exception thrown when the ebook readers exceed their size budget.
 */
package com.example.comiclab.ebook

class EbookContentLimitException : RuntimeException(
    "Ebook expanded content exceeds the preparation budget"
)
