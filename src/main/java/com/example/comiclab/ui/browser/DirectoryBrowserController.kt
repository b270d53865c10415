/*
 * Drives the directory browser's background work: it resolves parent navigation, loads and sorts a
 * folder's rows, and counts subfolder children. Loads run on a dispatcher that only keeps the
 * latest task, and they are abandoned whenever the shared loadGeneration counter no longer matches
 * the generation the load was started with. Child counts run on a separate executor;
 * pendingChildPaths is added to when a count is queued and cleared in the posted callback, so each
 * path has at most one count in flight. Results always reach callers through postResult, which
 * lets them apply the results on their own thread.
 */
package com.example.comiclab.ui.browser

import com.example.comiclab.core.archive.ArchiveReplacementRecovery
import com.example.comiclab.core.concurrent.LatestTaskDispatcher
import com.example.comiclab.core.diagnostics.ComicLabPerformance
import com.example.comiclab.ui.browser.model.FileItem
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

internal class DirectoryBrowserController(
    private val storageRootPath: String,
    private val loadDispatcher: LatestTaskDispatcher,
    private val childCountExecutor: Executor,
    private val loadGeneration: AtomicInteger,
    private val childCountCache: DirectoryChildCountCache,
    private val scrollStateCache: DirectoryScrollStateCache,
    private val pendingChildPaths: MutableSet<String>
) {
    /**
     * Returns the parent directory plus the current child to center when the parent has no cached
     * scroll position.
     */
    fun parentNavigation(currentPath: String): ParentNavigation {
        val current = File(currentPath)
        // A path with no parent falls back to the storage root.
        val parentPath = current.parentFile?.absolutePath ?: storageRootPath
        val parentScroll = scrollStateCache.get(parentPath)
        // Centering on the child is only requested when there is no saved scroll state for the
        // parent, so a remembered position takes priority.
        return ParentNavigation(
            path = parentPath,
            pathToCenter = current.absolutePath.takeIf { parentScroll == null },
            scrollState = parentScroll
        )
    }

    /**
     * Lists, sorts and builds the directory rows on the load dispatcher. The posted callback only
     * publishes a result for the latest load generation.
     */
    fun load(
        generation: Int,
        requestedPath: String,
        hasPermission: Boolean,
        sortOrder: () -> DirectorySortOrder,
        scrollState: FileListScrollState?,
        isActive: () -> Boolean,
        postResult: (() -> Unit) -> Unit,
        onResult: (Result) -> Unit
    ) {
        if (!hasPermission) {
            onResult(Result.PermissionRequired)
            return
        }

        loadDispatcher.executeLatest {
            // The same generation and activity check is repeated between listing, sorting and
            // building, so a superseded load stops before its next costly step.
            if (generation != loadGeneration.get() || !isActive()) return@executeLatest
            // A missing path or one that is not a directory loads the storage root instead, and
            // the reported resolvedPath is then the root's path.
            val requestedDirectory = File(requestedPath).takeIf { it.isDirectory } ?: File(storageRootPath)
            val currentDir = requestedDirectory.absolutePath
            // Archive recovery runs before the listing, and its Boolean is passed unchanged to the
            // result as archiveRecoveryComplete.
            val archiveReplacementRecoveryComplete = ArchiveReplacementRecovery.recoverDirectory(
                requestedDirectory
            )
            val listingStartedAt = ComicLabPerformance.nowNanos()
            val children = ComicLabPerformance.trace("comiclab.directory.list_files") {
                // Dot-prefixed entries are hidden, and a null listing or a SecurityException both
                // produce an empty folder.
                try {
                    requestedDirectory.listFiles()
                        ?.filterNot { it.name.startsWith(".") }
                        .orEmpty()
                } catch (_: SecurityException) {
                    emptyList()
                }
            }
            // Only a hash of the path is recorded with the timing, not the path itself.
            ComicLabPerformance.record("directory_list_files", listingStartedAt, "children=${children.size} pathHash=${currentDir.hashCode()}")

            if (generation != loadGeneration.get() || !isActive()) return@executeLatest
            val startedAt = ComicLabPerformance.nowNanos()
            val sortedChildren = ComicLabPerformance.trace("comiclab.directory.sort") {
                try {
                    DirectorySortPolicy.sort(children, sortOrder())
                } catch (_: SecurityException) {
                    emptyList()
                }
            }
            ComicLabPerformance.record("directory_sort", startedAt, "children=${sortedChildren.size} pathHash=${currentDir.hashCode()}")

            if (generation != loadGeneration.get() || !isActive()) return@executeLatest
            val buildingStartedAt = ComicLabPerformance.nowNanos()
            val items = ComicLabPerformance.trace("comiclab.directory.build_items") {
                buildList {
                    // Every folder except the storage root gets a leading parent row.
                    if (requestedDirectory.absolutePath != File(storageRootPath).absolutePath) {
                        add(FileItem(isParent = true))
                    }
                    // Directories take their child count from the cache keyed by path and
                    // modification time; plain files always have a null count.
                    sortedChildren.forEach { child ->
                        add(FileItem(child, childCount = if (child.isDirectory) childCountCache.get(child.absolutePath, child.lastModified()) else null))
                    }
                }
            }
            ComicLabPerformance.record("directory_build_items", buildingStartedAt, "rows=${items.size} pathHash=${currentDir.hashCode()}")
            postResult {
                // Only the generation is checked again at delivery time; a newer load started
                // while this result was being posted causes it to be dropped.
                if (generation != loadGeneration.get()) return@postResult
                onResult(
                    Result.Loaded(
                        resolvedPath = currentDir,
                        items = items,
                        scrollState = scrollState,
                        archiveRecoveryComplete = archiveReplacementRecoveryComplete
                    )
                )
            }
        }
    }

    /**
     * Counts a directory's children on the child-count executor. The pending set coalesces repeated
     * requests for the same path; if the folder changed during the count, a new count is requested
     * instead of reporting the stale one.
     */
    fun requestChildCount(
        directory: File,
        isActive: () -> Boolean,
        currentPath: () -> String,
        postResult: (() -> Unit) -> Unit,
        onCount: (directory: File, count: Int) -> Unit
    ) {
        if (!isActive()) return
        val directoryPath = directory.absolutePath
        // A false result from add means a count for this path is already queued, so the duplicate
        // request is dropped.
        if (!pendingChildPaths.add(directoryPath)) return
        try {
            childCountExecutor.execute {
                // The modification time is read before and after counting so a folder that changes
                // mid-count can be detected.
                val startedModified = directory.lastModified()
                val cached = childCountCache.lookup(directoryPath, startedModified)
                // A cached count skips listing entirely; a null listing or a SecurityException
                // leaves the count null.
                val count = cached.childCount ?: try {
                    directory.listFiles()?.size
                } catch (_: SecurityException) {
                    null
                }
                val finishedModified = directory.lastModified()
                // Only freshly listed counts from a folder that did not change during listing are
                // cached, and only if the cache is still at the generation read at lookup.
                if (cached.childCount == null && count != null && startedModified == finishedModified) {
                    childCountCache.putIfUnchangedSince(directoryPath, finishedModified, count, cached.generation)
                }
                postResult {
                    // The pending entry is cleared before any retry below so that the recursive
                    // call can queue the path again.
                    pendingChildPaths.remove(directoryPath)
                    if (!isActive()) return@postResult
                    // The count is discarded if the browser has since moved to a folder other than
                    // this directory's parent.
                    if (currentPath() != directory.parentFile?.absolutePath) return@postResult
                    // Any sign of staleness triggers a recount: e.g. times of 100 before and 105
                    // after listing, a later change by delivery time, or a cache generation that
                    // moved since lookup.
                    if (count != null && (startedModified != finishedModified || directory.lastModified() != finishedModified || childCountCache.generation() != cached.generation)) {
                        requestChildCount(
                            directory = directory,
                            isActive = isActive,
                            currentPath = currentPath,
                            postResult = postResult,
                            onCount = onCount
                        )
                    } else {
                        // A null count, meaning the folder could not be listed, is reported as 0.
                        onCount(directory, count ?: 0)
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // If the executor refuses the task, the pending entry is removed so a later request
            // for the same path can try again.
            pendingChildPaths.remove(directoryPath)
        }
    }

    /**
     * Target of an upward navigation; pathToCenter is non-null only when scrollState is null.
     */
    data class ParentNavigation(
        val path: String,
        val pathToCenter: String?,
        val scrollState: FileListScrollState?
    )

    /**
     * Outcome of a load: either permission must be requested first, or the rows for the resolved
     * folder are ready.
     */
    sealed interface Result {
        data object PermissionRequired : Result

        data class Loaded(
            val resolvedPath: String,
            val items: List<FileItem>,
            val scrollState: FileListScrollState?,
            val archiveRecoveryComplete: Boolean = true
        ) : Result
    }
}
