/*
 * STAND-IN for the native ncnn runtime that runs the AOT inpainting network (not available here).
 * createNetEx hands out a handle once the model files exist; inpaintAot fills every masked pixel
 * from the unmasked pixels around it: the hole is filled from its edge inwards, each pixel taking
 * the mean of its already known 4-neighbours. Arrays follow the network's contract: planar RGB
 * float[3 * size * size] in [-1, 1], mask float[size * size] with 1 = hole.
 */
package li.joye.yakuyomi.engine

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object NcnnBackend {
    val available: Boolean = true

    private val nets = ConcurrentHashMap<Long, String>()
    private val nextHandle = AtomicLong(1)

    @Suppress("UNUSED_PARAMETER")
    fun createNetEx(
        paramPath: String, binPath: String, threads: Int,
        fp16Storage: Boolean, fp16Arith: Boolean, winograd: Boolean, sgemm: Boolean,
    ): Long {
        if (!File(paramPath).isFile || !File(binPath).isFile) return 0L
        return nextHandle.getAndIncrement().also { nets[it] = paramPath }
    }

    fun releaseNet(handle: Long) {
        nets.remove(handle)
    }

    fun inpaintAot(handle: Long, image: FloatArray, mask: FloatArray, size: Int, output: FloatArray): Int {
        val area = size * size
        if (!nets.containsKey(handle) || image.size != 3 * area || mask.size != area || output.size != 3 * area) return -1
        System.arraycopy(image, 0, output, 0, output.size)
        val known = BooleanArray(area) { mask[it] < 0.5f }
        if (known.none { it }) return 0
        // Breadth-first from the hole's edge: a pixel is filled once, when first reached, from
        // the neighbours known at that moment.
        val queue = IntArray(area)
        var head = 0
        var tail = 0
        val queued = BooleanArray(area)
        fun enqueueNeighbours(index: Int) {
            val x = index % size
            val y = index / size
            if (x > 0 && !known[index - 1] && !queued[index - 1]) { queued[index - 1] = true; queue[tail++] = index - 1 }
            if (x < size - 1 && !known[index + 1] && !queued[index + 1]) { queued[index + 1] = true; queue[tail++] = index + 1 }
            if (y > 0 && !known[index - size] && !queued[index - size]) { queued[index - size] = true; queue[tail++] = index - size }
            if (y < size - 1 && !known[index + size] && !queued[index + size]) { queued[index + size] = true; queue[tail++] = index + size }
        }
        for (index in 0 until area) if (known[index]) enqueueNeighbours(index)
        while (head < tail) {
            val index = queue[head++]
            val x = index % size
            val y = index / size
            for (channel in 0 until 3) {
                val plane = channel * area
                var sum = 0f
                var count = 0
                if (x > 0 && known[index - 1]) { sum += output[plane + index - 1]; count++ }
                if (x < size - 1 && known[index + 1]) { sum += output[plane + index + 1]; count++ }
                if (y > 0 && known[index - size]) { sum += output[plane + index - size]; count++ }
                if (y < size - 1 && known[index + size]) { sum += output[plane + index + size]; count++ }
                output[plane + index] = sum / count
            }
            known[index] = true
            enqueueNeighbours(index)
        }
        return 0
    }
}
