/*
 * Pulls an in-book chapter anchor from a link URL. It accepts only a bare fragment, or the fixed
 * base URL with an empty path, no port, no user info and no query.
 */
package com.example.comiclab.ebook.html

import android.net.Uri

const val EBOOK_BASE_URL = "https://comiclab.invalid/"

fun ebookAnchorFromUrl(uri: Uri): String? {
    val noAuthority = uri.scheme == null &&
        uri.authority == null &&
        uri.path.isNullOrEmpty()
    val ebookBase = uri.scheme == "https" &&
        uri.host == "comiclab.invalid" &&
        uri.port == -1 &&
        uri.userInfo == null &&
        uri.path in listOf("", "/")
    if ((!noAuthority && !ebookBase) || uri.query != null) return null

    // Only chapter-N or chapter-N-a-hex fragments pass.
    return uri.fragment?.takeIf { anchor ->
        anchor.matches(Regex("""chapter-[0-9]+(?:-a-[0-9a-f]+)?"""))
    }
}
