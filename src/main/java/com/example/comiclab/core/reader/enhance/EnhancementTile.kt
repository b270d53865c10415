/*
 * Holds one tile's output rectangle and the enclosing input rectangle decoded for it.
 */
package com.example.comiclab.core.reader.enhance

internal data class EnhancementTile(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val inputLeft: Int,
    val inputTop: Int,
    val inputRight: Int,
    val inputBottom: Int,
)
