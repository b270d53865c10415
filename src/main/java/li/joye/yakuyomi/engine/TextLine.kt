/*
 * Pairs a detected quad and score with mutable text, direction ("h" by default) and translation.
 */
package li.joye.yakuyomi.engine

class TextLine(val quad: List<Pt>, val score: Float) {
    var text: String = ""
    var direction: String = "h"
    /** Translation of [text]; empty until set. */
    var translatedText: String = ""
}
