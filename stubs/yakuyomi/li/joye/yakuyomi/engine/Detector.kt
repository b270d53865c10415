/*
 * STAND-IN for the ncnn text detector (a DBNet network run by a native library that cannot be had
 * here). It opens nothing but checks that the model files named by its path are present, as
 * loading them would, and detects text lines with the project's own LightTextDetector: line quads
 * in page pixels and a white-on-black ink mask the size of the input page.
 */
package li.joye.yakuyomi.engine

import android.graphics.Bitmap
import java.io.File

class Detector(modelParamPath: String) : AutoCloseable {
    init {
        // The weights sit beside the param file: dbnet_detect.ncnn.param -> dbnet_detect.ncnn.bin.
        val bin = File(modelParamPath.removeSuffix(".param") + ".bin")
        check(File(modelParamPath).isFile && bin.isFile) { "Cannot load detection model" }
    }

    fun detect(page: Bitmap): Detection = LightTextDetector.detect(page)

    override fun close() = Unit
}
