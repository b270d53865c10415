/*
 * Placeholder so the browser compiles until the ebook area's preview screen lands.
 */
package com.example.comiclab

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class EbookPreviewActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, file: File) {
            context.startActivity(Intent(context, EbookPreviewActivity::class.java).putExtra("file_path", file.absolutePath))
        }
    }
}
