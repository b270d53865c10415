/*
 * Holds the ncnn thread count, two by default, plus a shared default instance.
 */
package li.joye.yakuyomi.engine

/**
 * ncnn numeric flavor. The single knob is the thread count.
 */
data class NcnnFlavor(
    val numThreads: Int = 2,
) {
    companion object {
        val DEFAULT = NcnnFlavor()
    }
}
