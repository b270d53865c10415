/*
 * Where a resource of a parsed book lives inside its source archive.
 */
package com.example.comiclab.ebook

class EbookResourceRecord(val entryName: String)
