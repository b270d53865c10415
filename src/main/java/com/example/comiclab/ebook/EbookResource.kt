/*
 * One resource of a book (image, stylesheet, font), named by its id and media type.
 */
package com.example.comiclab.ebook

data class EbookResource(val id: String, val mediaType: String)
