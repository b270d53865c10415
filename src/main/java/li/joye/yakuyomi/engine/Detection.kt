/*
 * The result of one detection: the text lines found and a white-on-black mask of their ink, the
 * size of the detection input.
 */
package li.joye.yakuyomi.engine

import android.graphics.Bitmap

class Detection(val lines: List<TextLine>, val textMask: Bitmap)
