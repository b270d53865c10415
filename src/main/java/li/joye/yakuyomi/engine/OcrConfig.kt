package li.joye.yakuyomi.engine

/** OCR / image-preprocessing knobs. */
data class OcrConfig(
    /** Target height of the recognizer input. */
    val textHeight: Int = 48,
    /** Minimum text length of a recognized line. */
    val minTextLength: Int = 0,
    /** Bubble-ignore threshold (0 = off). */
    val ignoreBubble: Int = 0,
    /** Minimum probability accepted for a recognized crop. */
    val minProb: Float = 0.5f,
    /** Padding (px) around a line crop. */
    val stripPad: Int = 4,
    /** Whether pages are processed concurrently. */
    val concurrent: Boolean = false,
    /** Max number of concurrent jobs under [concurrent] (1 = sequential). */
    val concurrency: Int = 1,
    /** Use bicubic instead of bilinear resizing in preprocessing. */
    val useBicubic: Boolean = true,
    /** Sharpen line crops in preprocessing. */
    val ocrUnsharp: Boolean = true,
    /** ncnn fp16 storage. */
    val ncnnFp16Storage: Boolean = true,
    /** ncnn fp16 arithmetic. */
    val ncnnFp16Arith: Boolean = true,
    /** ncnn mixed precision. */
    val ncnnMixed: Boolean = true,
)
