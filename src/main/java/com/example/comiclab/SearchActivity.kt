/*
 * Finds files and/or folders whose names contain a keyword (ignoring case) under the folder given
 * in "search_root_path", hidden entries skipped, and lists them. A found file opens as the main
 * list opens it; a found folder is shown in the main list.
 */
package com.example.comiclab

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Searches run one at a time on searchExecutor. Each run carries a generation number, and only the
 * run whose number is still current may replace results on the UI thread.
 */
class SearchActivity : AppCompatActivity() {
    /**
     * A single thread, so a new search waits in the queue until any walk already running has
     * finished.
     */
    private val searchExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Each accepted runSearch call increments this. A finished walk compares the value it captured
     * with the current one to tell whether a newer search has started since.
     */
    private val searchGeneration = AtomicInteger()
    /**
     * The backing list is shared by resultAdapter and the item click listener. It is changed only
     * on the UI thread, and each change is followed by notifyDataSetChanged.
     */
    private val results = mutableListOf<File>()
    private lateinit var rootPath: String
    private lateinit var inputKeyword: EditText
    private lateinit var checkFiles: CheckBox
    private lateinit var checkDirectories: CheckBox
    private lateinit var progressSearch: ProgressBar
    private lateinit var tvSearchStatus: TextView
    private lateinit var resultAdapter: ArrayAdapter<File>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // Without the extra, the search starts at the external storage directory.
        rootPath = intent.getStringExtra("search_root_path") ?: android.os.Environment.getExternalStorageDirectory().absolutePath
        inputKeyword = findViewById(R.id.inputSearchKeyword)
        checkFiles = findViewById(R.id.checkSearchFiles)
        checkDirectories = findViewById(R.id.checkSearchDirectories)
        progressSearch = findViewById(R.id.progressSearch)
        tvSearchStatus = findViewById(R.id.tvSearchStatus)
        findViewById<TextView>(R.id.tvSearchRoot).text = getString(R.string.search_root, rootPath)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnRunSearch).setOnClickListener { runSearch() }
        inputKeyword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return@setOnEditorActionListener false
            runSearch()
            true
        }

        // Resource id 0 is never inflated, because getView is overridden and inflates file_item
        // itself.
        resultAdapter = object : ArrayAdapter<File>(this, 0, results) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.file_item, parent, false)
                val file = results[position]
                // A recycled row may come from any earlier position, so every field is set again
                // on each bind. The file_item parts that search does not use are hidden.
                view.findViewById<View>(R.id.collectionCoverList).visibility = View.GONE
                view.findViewById<View>(R.id.imgFavoriteMarker).visibility = View.GONE
                view.findViewById<View>(R.id.progressFileReading).visibility = View.GONE
                view.findViewById<ImageView>(R.id.imgIcon).setImageResource(
                    if (file.isDirectory) R.drawable.ic_lucide_folder else R.drawable.ic_lucide_file
                )
                view.findViewById<TextView>(R.id.tvName).text = file.name
                view.findViewById<TextView>(R.id.tvTypeMarker).text = if (file.isDirectory) "(D)" else "(F)"
                // The info line shows the folder that holds the match, which helps tell apart hits
                // with the same name.
                view.findViewById<TextView>(R.id.tvInfo).text = file.parent
                view.findViewById<TextView>(R.id.tvDate).text = CommonFunc.formatDate(file.lastModified())
                return view
            }
        }
        val listResults = findViewById<ListView>(R.id.listSearchResults)
        listResults.adapter = resultAdapter
        listResults.setOnItemClickListener { _, _, position, _ ->
            val file = results.getOrNull(position) ?: return@setOnItemClickListener
            if (file.isDirectory) {
                // CLEAR_TOP together with SINGLE_TOP means an existing MainActivity in this task
                // receives the path as a new intent, instead of a second copy being stacked.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .putExtra(MainActivity.EXTRA_DIRECTORY_PATH, file.absolutePath)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                )
            } else {
                MainActivity.openReaderFile(this, file)
            }
        }
    }

    private fun runSearch() {
        // Surrounding spaces are dropped, so a keyword of only spaces counts as empty and no
        // search starts.
        val keyword = inputKeyword.text.toString().trim()
        if (keyword.isEmpty()) {
            tvSearchStatus.setText(R.string.search_empty_keyword)
            return
        }
        val includeFiles = checkFiles.isChecked
        val includeDirectories = checkDirectories.isChecked
        // With neither type checked, nothing could match, so the search is refused with a message.
        if (!includeFiles && !includeDirectories) {
            tvSearchStatus.setText(R.string.search_no_selected_types)
            return
        }
        // The number is incremented before the walk is queued. Any earlier walk, whether still
        // running or still queued, is therefore discarded when it finishes.
        val generation = searchGeneration.incrementAndGet()
        progressSearch.visibility = View.VISIBLE
        tvSearchStatus.setText(R.string.searching)
        searchExecutor.execute {
            // onEnter always lets the root itself be entered, even if its name starts with a dot,
            // but never descends into other hidden folders. The first filter drops the root and
            // hidden entries. Example: with root /sdcard/.comics and keyword "vol",
            // /sdcard/.comics/Vol1.cbz is listed, while /sdcard/.comics/.cache/vol2.zip is never
            // visited.
            val found = File(rootPath).walkTopDown()
                .onEnter { it.absolutePath == File(rootPath).absolutePath || !it.name.startsWith(".") }
                .filter { it.absolutePath != File(rootPath).absolutePath && !it.name.startsWith(".") }
                .filter { if (it.isDirectory) includeDirectories else includeFiles }
                .filter { it.name.contains(keyword, ignoreCase = true) }
                .toList()
            runOnUiThread {
                // If the result is stale or the activity is destroyed, the list and status are
                // left alone. The spinner stays visible for the newer search that is still
                // running.
                if (generation != searchGeneration.get() || isDestroyed) return@runOnUiThread
                progressSearch.visibility = View.GONE
                results.clear()
                results.addAll(found)
                resultAdapter.notifyDataSetChanged()
                // The count shown is the number of matches found in this walk.
                tvSearchStatus.text = if (found.isEmpty()) getString(R.string.search_no_results) else getString(R.string.search_results_count, found.size)
            }
        }
    }

    override fun onDestroy() {
        // shutdownNow drops searches that have not started yet. One already running can still post
        // back, which is what the isDestroyed check in runSearch handles.
        searchExecutor.shutdownNow()
        super.onDestroy()
    }
}
