/*
 * Sort keys for DirectorySortPolicy, where directories always come before files whatever the key.
 */
package com.example.comiclab.ui.browser

enum class DirectorySortOrder {
    NAME_ASC,
    NAME_DESC,
    MODIFIED_ASC,
    MODIFIED_DESC,
    SIZE_ASC,
    SIZE_DESC
}
