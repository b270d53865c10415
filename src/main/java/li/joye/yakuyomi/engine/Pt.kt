/*
 * A point in page pixels: x to the right, y downwards.
 */
package li.joye.yakuyomi.engine

data class Pt(val x: Float, val y: Float)
