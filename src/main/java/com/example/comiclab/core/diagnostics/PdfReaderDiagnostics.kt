/*
 * Records timing diagnostics for rendering PDF pages in a reader and turns them into a plain-text
 * report. begin creates a Session and makes it the latest one. Render code then reports queue,
 * phase, placeholder, bind and draw events on that session. withTask binds a session and task id
 * to the current thread, so nativePhase can attribute phases from code that holds no Session
 * reference. persist saves the report to preferences only while the session is still the latest.
 * snapshot prefers the live session and otherwise falls back to the saved copy.
 */
package com.example.comiclab.core.diagnostics

import android.content.Context
import android.os.SystemClock
import com.example.comiclab.BuildConfig
import com.example.comiclab.core.store.PrefsGateway
import java.io.File
import java.util.UUID

object PdfReaderDiagnostics {
  private const val PREFS = "pdf_reader_timing"
  private const val KEY = "latest_pdf_timing"
  /**
   * begin and persist both take this lock, so a persist cannot interleave with a begin that is
   * replacing latest.
   */
  private val ownershipLock = Any()
  @Volatile private var latest: Session? = null
  private val scope = ThreadLocal<Scope?>()

  fun begin(file: File): Session = synchronized(ownershipLock) {
    // CR and LF in the path become spaces and the path is cut to 512 characters, so the identity
    // stays one line of the report.
    val identity = "app=${BuildConfig.VERSION_NAME} code=${BuildConfig.VERSION_CODE} " +
      "build=${BuildConfig.BUILD_TYPE} file=${file.absolutePath.replace('\n', ' ').replace('\r', ' ').take(512)} " +
      "size=${file.length()} modified=${file.lastModified()}"
    // Once latest is replaced, persist ignores every earlier session, and the live snapshot shows
    // only this one.
    Session(identity, SystemClock::elapsedRealtimeNanos).also { latest = it }
  }

  fun persist(context: Context, session: Session) {
    synchronized(ownershipLock) {
      // This is a reference check, so a stale session that finishes later cannot overwrite the
      // saved report of a newer one.
      if (latest !== session) return
      PrefsGateway.open(context.applicationContext, PREFS)
        .edit()
        .putString(
          KEY,
          "savedAtEpochMs=${System.currentTimeMillis()} " +
            "process=${android.os.Process.myPid()}\n${session.snapshot()}",
        )
        .apply()
    }
  }

  /**
   * latest is set by begin and never cleared, so after the first begin in a process, the persisted
   * text is not read here.
   */
  fun snapshot(context: Context): String? =
    latest?.snapshot()?.let { "source=live\n$it" }
      ?: PrefsGateway.open(context.applicationContext, PREFS)
        .getString(KEY, null)?.let { "source=persisted (possibly from a previous process)\n$it" }

  fun <T> withTask(session: Session?, task: Long, action: () -> T): T {
    // With a null session the action runs without touching the thread's scope, so nativePhase
    // inside it still sees any outer scope.
    if (session == null) return action()
    val stack = scope
    val previous = stack.get()
    stack.set(Scope(session, task))
    try {
      return action()
    } finally {
      // Restoring the previous scope in finally unwinds nested calls correctly even if action
      // throws, and remove leaves no entry on the thread once the outermost call ends.
      if (previous == null) stack.remove() else stack.set(previous)
    }
  }

  fun nativePhase(phase: String, details: String = "", durationNanos: Long = 0) {
    // Outside withTask this is a no-op.
    val current = scope.get() ?: return
    current.session.phase(current.task, phase, details, durationNanos)
  }

  private data class Scope(val session: Session, val task: Long)

  /**
   * All mutable state is guarded by lock. After close, every recording method returns early, while
   * snapshot still works and measures ages up to closedAt.
   */
  class Session internal constructor(
    private val identity: String,
    private val clock: () -> Long,
  ) {
    private val lock = Any()
    private val token = UUID.randomUUID().toString()
    private val startedWallTime = System.currentTimeMillis()
    private val started = clock()
    private val history = ArrayDeque<String>()
    private val counters = linkedMapOf<String, Long>()
    private val slowEvidence = ArrayDeque<String>()
    private val tasks = linkedMapOf<Long, Task>()
    private val placeholders = linkedMapOf<Long, Placeholder>()
    /**
     * Ids start at 1. placeholderStarted returns 0 after close, and 0 never matches a stored
     * placeholder.
     */
    private var placeholderSequence = 0L
    private var dropped = 0L
    private var queueMax = 0L
    private var nativeMax = 0L
    private var placeholderMax = 0L
    private var legacyDiagnosticMax = 0L
    private var bindMax = 0L
    private var drawAfterBindMax = 0L
    private var closedAt: Long? = null
    private var latestViewport = "none"
    @Volatile internal var eventSinkForTest: ((String) -> Unit)? = null

    fun queued(id: Long, position: Int, kind: String, preload: Boolean, pending: Int) =
      synchronized(lock) {
        if (closedAt != null) return@synchronized
        makeRoom()
        // Positions are zero-based and pages one-based, so position 0 is reported as page 1.
        tasks[id] = Task(position + 1, kind, "queued", clock())
        event(
          "queued",
          "task=$id page=${position + 1} kind=$kind preload=$preload pending=$pending",
          position + 1,
        )
      }

    fun started(id: Long, queueNanos: Long, position: Int? = null, kind: String? = null) =
      synchronized(lock) {
        if (closedAt != null) return@synchronized
        // A task that was never queued, or was evicted, is recreated only when both position and
        // kind are given. Otherwise only queueMax and an event with no page are recorded.
        if (tasks[id] == null && position != null && kind != null) {
          makeRoom()
          tasks[id] = Task(position + 1, kind, "started", clock())
        }
        tasks[id]?.phase = "started"
        tasks[id]?.phaseSince = clock()
        queueMax = maxOf(queueMax, queueNanos)
        event("started", "task=$id queueWaitMs=${queueNanos.ms()}", tasks[id]?.page)
      }

    fun phase(id: Long, phase: String, details: String = "", durationNanos: Long = 0) =
      synchronized(lock) {
        if (closedAt != null) return@synchronized
        tasks[id]?.phase = phase
        tasks[id]?.phaseSince = clock()
        // Only native_done and phases starting with legacy_diagnostic feed a maximum; other phases
        // just move the task's phase and its timestamp.
        if (phase == "native_done") nativeMax = maxOf(nativeMax, durationNanos)
        if (phase.startsWith("legacy_diagnostic")) {
          legacyDiagnosticMax = maxOf(legacyDiagnosticMax, durationNanos)
        }
        event(phase, "task=$id $details", tasks[id]?.page)
      }

    fun finished(id: Long) = synchronized(lock) {
      if (closedAt != null) return@synchronized
      tasks.remove(id)
      event("task_returned", "task=$id")
    }

    fun cancelled(id: Long, reason: String) = synchronized(lock) {
      if (closedAt != null) return@synchronized
      tasks.remove(id)
      event("cancelled", "task=$id reason=$reason")
    }

    fun note(event: String, fields: String) = synchronized(lock) {
      if (closedAt != null) return@synchronized
      if (event == "viewport") latestViewport = fields
      this.event(event, fields)
    }

    fun placeholderStarted(position: Int): Long = synchronized(lock) {
      if (closedAt != null) return@synchronized 0L
      // At 16 entries the oldest placeholder in insertion order is evicted and counted in dropped.
      if (placeholders.size == 16) {
        placeholders.remove(placeholders.keys.first())
        dropped += 1
      }
      placeholderSequence += 1
      placeholders[placeholderSequence] = Placeholder(position + 1, clock())
      event("placeholder", "page=${position + 1} view=$placeholderSequence")
      placeholderSequence
    }

    fun placeholderBound(id: Long, source: String) = synchronized(lock) {
      if (closedAt != null) return@synchronized
      val item = placeholders[id] ?: return@synchronized
      item.boundAt = clock()
      // This measures from placeholder creation to binding. lastCacheToBindMs uses cachedAt, which
      // event sets when a cache_accepted event names this placeholder's page.
      val nanos = clock() - item.since
      placeholderMax = maxOf(placeholderMax, nanos)
      event(
        "bound",
        "page=${item.page} view=$id source=$source " +
          "placeholderMs=${nanos.ms()} " +
          "lastCacheToBindMs=${item.cachedAt?.let { (clock() - it).ms() } ?: "unknown"}",
        item.page,
      )
    }

    fun binding(position: Int, durationNanos: Long) = synchronized(lock) {
      if (closedAt != null) return@synchronized
      bindMax = maxOf(bindMax, durationNanos)
      event("bind_cpu", "page=${position + 1} elapsedMs=${durationNanos.ms()}")
    }

    fun drawn(id: Long) = synchronized(lock) {
      if (closedAt != null) return@synchronized
      val item = placeholders[id] ?: return@synchronized
      // A draw that arrives before binding is ignored, and the placeholder is kept.
      val bound = item.boundAt ?: return@synchronized
      placeholders.remove(id)
      val nanos = clock() - bound
      drawAfterBindMax = maxOf(drawAfterBindMax, nanos)
      event("draw", "page=${item.page} view=$id afterBindMs=${nanos.ms()}")
      retainSlow(id, item, "draw")
    }

    fun abandoned(id: Long, reason: String) = synchronized(lock) {
      if (closedAt != null) return@synchronized
      // Removing an unknown id returns null, so nothing is logged.
      placeholders.remove(id)?.let {
        event(
          "abandoned",
          "page=${it.page} view=$id reason=$reason ageMs=${(clock() - it.since).ms()}",
        )
        retainSlow(id, it, "abandoned:$reason")
      }
    }

    fun close() = synchronized(lock) {
      if (closedAt != null) return@synchronized
      // The closed event is logged before closedAt is set. A second close returns early.
      event("closed")
      closedAt = clock()
    }

    fun snapshot(): String = synchronized(lock) {
      // Ages are frozen at closedAt once closed. For example, a task queued at 1 s and closed at 3
      // s always shows 2000.0 ms.
      val now = closedAt ?: clock()
      buildString {
        appendLine(
          "PDF reader timing v1 session=$token startedAtEpochMs=$startedWallTime " +
            "state=${if (closedAt == null) "active" else "closed"}",
        )
        appendLine(identity)
        appendLine("Latest viewport: $latestViewport")
        appendLine(
          "Binding/draw callbacks are CPU-side observations, not proof of GPU " +
            "presentation. Incomplete work is not automatically a failure.",
        )
        appendLine(
          "Native render time includes waits inside the platform PDF renderer. " +
            "gateWaitMs covers this session's Java gate only.",
        )
        appendLine(
          "queueMaxMs=${queueMax.ms()} nativeMaxMs=${nativeMax.ms()} " +
            "placeholderMaxMs=${placeholderMax.ms()} bindMaxMs=${bindMax.ms()} " +
            "drawAfterBindMaxMs=${drawAfterBindMax.ms()} " +
            "legacyDiagnosticMaxMs=${legacyDiagnosticMax.ms()}",
        )
        appendLine("activeTasks=${tasks.size} activePlaceholders=${placeholders.size} dropped=$dropped")
        appendLine("counts=${counters.entries.joinToString(" ") { "${it.key}:${it.value}" }}")
        tasks.forEach { (id, task) ->
          appendLine(
            "task=$id page=${task.page} kind=${task.kind} phase=${task.phase} " +
              "ageMs=${(now - task.since).ms()} phaseAgeMs=${(now - task.phaseSince).ms()}",
          )
        }
        placeholders.forEach { (id, item) ->
          appendLine(
            "view=$id page=${item.page} phase=${if (item.boundAt == null) "awaiting_bitmap" else "awaiting_draw"} " +
              "ageMs=${(now - item.since).ms()}",
          )
        }
        appendLine(
          "Slow placeholder evidence (last 8 completed >=250ms; holder lifetime " +
            "may include offscreen time):",
        )
        slowEvidence.forEach(::appendLine)
        val listedSlowActive = LinkedHashMap<Long, Placeholder>()
        // 250_000_000 ns is 250 ms. This is the same threshold retainSlow uses for completed
        // placeholders.
        placeholders.forEach { (id, item) ->
          if (now - item.since >= 250_000_000L) listedSlowActive[id] = item
        }
        listedSlowActive.forEach { (id, item) ->
          appendLine("slow-active view=$id page=${item.page}")
          item.trace.forEach(::appendLine)
        }
        history.forEach(::appendLine)
      }
    }

    private fun event(name: String, fields: String = "", page: Int? = null) {
      // counters count every event, including lines later evicted from history.
      counters[name] = (counters[name] ?: 0L) + 1
      // history keeps the last 64 lines. dropped counts evictions from history, tasks and
      // placeholders, but not overwritten slow evidence or trace lines.
      if (history.size == 64) {
        history.removeFirst()
        dropped += 1
      }
      val line = "tMs=${(clock() - started).ms()} event=$name $fields".trimEnd()
      history.addLast(line)
      eventSinkForTest?.invoke(line)
      if (page != null) {
        // Each event carrying a page is copied into the trace of every placeholder showing that
        // page, keeping at most 32 lines each.
        placeholders.values.filter { it.page == page }.forEach { item ->
          if (item.trace.size == 32) item.trace.removeFirst()
          item.trace.addLast(line)
          if (name == "cache_accepted") item.cachedAt = clock()
        }
      }
    }

    private fun makeRoom() {
      if (tasks.size != 64) return
      // The oldest task still in queued is evicted first; if none is queued, the oldest task
      // overall is evicted.
      val evictable = tasks.entries.firstOrNull { it.value.phase == "queued" }?.key
        ?: tasks.keys.first()
      tasks.remove(evictable)
      dropped += 1
    }

    private fun retainSlow(id: Long, item: Placeholder, outcome: String) {
      val age = clock() - item.since
      // Placeholders younger than 250 ms are not kept. history.last() is the draw or abandoned
      // line the caller has just logged.
      if (age < 250_000_000L) return
      if (slowEvidence.size == 8) slowEvidence.removeFirst()
      slowEvidence.addLast(
        "slow view=$id page=${item.page} outcome=$outcome ageMs=${(clock() - item.since).ms()} " +
          "viewport=$latestViewport\n${item.trace.joinToString("\n")}\n${history.last()}",
      )
    }

    // Formats nanoseconds as milliseconds rounded to one decimal place.
    private fun Long.ms(): String {
      val nanos = coerceAtLeast(0)
      // For example, 1_234_567 ns gives 12 tenths because the remainder 34_567 is under 50_000, so
      // the result is "1.2". 1_260_000 ns rounds up to 13 tenths, giving "1.3". Negative input is
      // clamped to "0.0".
      val tenths = nanos / 100_000 + if (nanos % 100_000 >= 50_000) 1 else 0
      return "${tenths / 10}.${tenths % 10}"
    }

    /**
     * since is when the task entry was created; phaseSince moves on each started or phase call.
     */
    private data class Task(
      val page: Int,
      val kind: String,
      var phase: String,
      val since: Long,
      var phaseSince: Long = since,
    )
    /**
     * boundAt null means the view still awaits its bitmap, and snapshot reports it as
     * awaiting_bitmap.
     */
    private data class Placeholder(
      val page: Int,
      val since: Long,
      var boundAt: Long? = null,
      var cachedAt: Long? = null,
      val trace: ArrayDeque<String> = ArrayDeque(),
    )
  }
}
