/*
 * Manages downloads of resource-pack archives into an app-specific folder, tracking each one as a
 * task in an observable StateFlow list. startDownload and resumeTask launch IO jobs that run
 * runDownloadLoop. That loop sends an OkHttp request, adding a Range header when resuming, streams
 * the body into a partial file through copyWithProgress, then renames it to "<packId>_<name>".
 * Pause and stop record a CancelIntent for the task and cancel its call or job; the loop's catch
 * blocks read that intent to choose Paused, Cancelled or Failed. Unfinished downloads are kept as
 * records through ResourcePackIncompletePersistence, and the init block rebuilds tasks from disk.
 * Every change to the task list goes through a compareAndSet retry loop.
 */
package com.selbevex.bavoice.data

import android.content.Context
import com.google.gson.Gson
import com.selbevex.bavoice.data.model.ResourcePackReadResponse
import com.selbevex.bavoice.network.NetworkFault
import com.selbevex.bavoice.network.OkHttpProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

/**
 * The constructor is private, so instances come only from getInstance, which keeps one per
 * process.
 */
class ResourcePackDownloadManager private constructor(private val appContext: Context) {

    companion object {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance published by
         * another thread.
         */
        @Volatile
        private var instance: ResourcePackDownloadManager? = null
        /**
         * Captures the value after "filename=" or "filename*=", skipping an optional UTF-8''
         * prefix or opening quote and stopping at a quote or semicolon. For `attachment;
         * filename="My Pack.zip"` it captures `My Pack.zip`. For `filename*=UTF-8''a%20b.zip` it
         * captures `a%20b.zip`, and percent escapes are not decoded. When a header holds both
         * forms, the first one found wins.
         */
        private val FILENAME_FROM_DISP = Pattern.compile(
            "filename\\*?=(?:UTF-8''|\")?([^\\\";]+)",
            Pattern.CASE_INSENSITIVE
        )

        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * callers from each building an instance. Only the application context is stored, so the
         * singleton does not keep the caller's Context alive.
         */
        fun getInstance(context: Context): ResourcePackDownloadManager {
            return instance ?: synchronized(this) {
                instance ?: ResourcePackDownloadManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Returns null for a missing or blank header, for no match, or when the captured name
         * trims to blank.
         */
        private fun parseContentDispositionFilename(cd: String?): String? {
            if (cd.isNullOrBlank()) return null
            val m = FILENAME_FROM_DISP.matcher(cd)
            if (!m.find()) return null
            val raw = m.group(1)?.trim()?.trimEnd(';') ?: return null
            return raw.takeIf { it.isNotBlank() }
        }

        /**
         * Blank input becomes "pack.zip". The characters \ / : * ? " < > | each become an
         * underscore, so "a/b:c.zip" turns into "a_b_c.zip".
         */
        private fun sanitizeFileName(raw: String): String {
            val t = raw.trim().ifBlank { "pack.zip" }
            return t.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        }

        /**
         * Derives the full file size used for progress. A Content-Range such as "bytes
         * 100-999/1000" gives 1000 directly. Without it, a Content-Length of 900 on a 206 reply
         * resumed from 100 gives 1000, while on a 200 reply it gives 900. It returns null when
         * neither header yields a number.
         */
        private fun parseTotalBytes(response: Response, resumeFrom: Long): Long? {
            val cr = response.header("Content-Range")
            if (!cr.isNullOrBlank()) {
                val full = Regex("/(\\d+)\\s*$").find(cr)?.groupValues?.getOrNull(1)?.toLongOrNull()
                // A Content-Range total of "*" or 0 fails this check, so the code falls through to
                // Content-Length.
                if (full != null && full > 0) return full
            }
            val cl = response.header("Content-Length")?.toLongOrNull()
            if (cl != null) {
                return if (resumeFrom > 0 && response.code == 206) {
                    resumeFrom + cl
                } else {
                    cl
                }
            }
            return null
        }
    }

    /**
     * Recorded before a call or job is cancelled, so the catch blocks in runDownloadLoop can tell
     * a pause, which keeps partial data, from a stop, which deletes it.
     */
    private enum class CancelIntent { Pause, Stop }

    private val gson = Gson()
    /**
     * Built from the shared client with newBuilder, so it shares that client's connection pool. It
     * adds long read and write timeouts for large archives and follows redirects.
     */
    private val downloadClient = OkHttpProvider.client.newBuilder()
        .readTimeout(10, TimeUnit.MINUTES)
        .writeTimeout(10, TimeUnit.MINUTES)
        .connectTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * The SupervisorJob keeps one failed download from cancelling the others. Launches start on
     * Main.immediate, and the network and file work is moved to ioDispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val ioDispatcher = Dispatchers.IO
    /**
     * Serializes the launch sections of startDownload and resumeTask, so removing a pack's old
     * tasks and inserting the new one cannot interleave with another start.
     */
    private val startMutex = Mutex()

    /**
     * New tasks are prepended, so the list runs from newest to oldest insertion.
     */
    private val _tasks = MutableStateFlow<List<ResourcePackDownloadTask>>(emptyList())
    val tasks: StateFlow<List<ResourcePackDownloadTask>> = _tasks.asStateFlow()

    /**
     * The in-flight OkHttp call per task id. It is set in runDownloadLoop and removed in its
     * finally block, and pause and stop use it to cancel the network read.
     */
    private val calls = ConcurrentHashMap<String, Call>()
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Each entry is consumed with remove() by whichever handler reads it first.
     */
    private val cancelIntent = ConcurrentHashMap<String, CancelIntent>()
    /**
     * Guards each read-modify-write of the persisted incomplete records, so that concurrent
     * upserts and removals do not overwrite one another.
     */
    private val persistLock = Any()
    /**
     * The byte count at which each task's record was last persisted; maybePersistProgressThrottled
     * reads it as its throttle baseline.
     */
    private val lastPersistProgressBytes = ConcurrentHashMap<String, Long>()

    /**
     * The two auth modes use different endpoint paths. Both embed the pack id.
     */
    private fun downloadUrl(id: Int, auth: ResourcePackDownloadAuth): String = when (auth) {
        ResourcePackDownloadAuth.ClientStore ->
            "https://api.packstore.example/api/app/store/userPacks/$id/download?page=1&page_size=20"
        ResourcePackDownloadAuth.UserOwned ->
            "https://api.packstore.example/api/resource-packs/$id/download"
    }

    private fun storeDir(): File {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // filesDir is used instead.
        val dir = appContext.getExternalFilesDir(null) ?: appContext.filesDir
        return File(dir, "resource_store").apply {
            if (!isDirectory) mkdirs()
        }
    }

    private fun partialFile(packId: Int): File = ResourcePackIncompletePersistence.partialFile(storeDir(), packId)

    /**
     * True if any regular file in the store folder starts with "<packId>_". For pack 7,
     * "7_voice.zip" counts, while "partial_7.part" and "17_x.zip" do not.
     */
    private fun hasCompletedPackOnDisk(packId: Int): Boolean {
        val dir = storeDir()
        val prefix = "${packId}_"
        dir.listFiles()?.forEach { f ->
            if (f.isFile && f.name.startsWith(prefix) && !f.name.startsWith("partial_")) {
                return true
            }
        }
        return false
    }

    /**
     * Collects pack ids from every file named "<digits>_<rest>". Files named "partial_…" never
     * match because the name must begin with digits.
     */
    private fun completedPackIdsOnDisk(): Set<Int> {
        val dir = storeDir()
        if (!dir.isDirectory) return emptySet()
        val re = Regex("^(\\d+)_(.+)$")
        return dir.listFiles()?.mapNotNull { f ->
            if (!f.isFile) return@mapNotNull null
            re.matchEntire(f.name)?.groupValues?.get(1)?.toIntOrNull()
        }?.toSet().orEmpty()
    }

    /**
     * Drops persisted records for packs that already have a finished file, then deletes those
     * packs' partial files. The record rewrite runs under persistLock; the file deletes do not
     * need it.
     */
    private fun pruneIncompleteConflictingWithCompletedPacks() {
        val dir = storeDir()
        val completed = completedPackIdsOnDisk()
        if (completed.isEmpty()) return
        synchronized(persistLock) {
            val cur = ResourcePackIncompletePersistence.read(dir)
            ResourcePackIncompletePersistence.write(dir, cur.filter { it.packId !in completed })
        }
        completed.forEach { pid -> partialFile(pid).delete() }
    }

    private fun removeIncompleteRecord(packId: Int) {
        val dir = storeDir()
        synchronized(persistLock) {
            ResourcePackIncompletePersistence.write(dir, ResourcePackIncompletePersistence.read(dir).filterNot { it.packId == packId })
        }
    }

    /**
     * Only Downloading, Paused and Failed tasks are written. The filterNot below replaces any
     * earlier record for the same pack, so each pack has at most one record.
     */
    private fun upsertIncompleteFromTask(task: ResourcePackDownloadTask) {
        when (task.phase) {
            ResourcePackDownloadPhase.Downloading,
            ResourcePackDownloadPhase.Paused,
            ResourcePackDownloadPhase.Failed -> Unit
            else -> return
        }
        val dir = storeDir()
        // The same fallback chain resumeTask uses: a safeBaseName of "Voice.zip" gives "Voice";
        // otherwise the pack name, and if that is blank, "pack".
        val base = task.safeBaseName?.removeSuffix(".zip")
            ?: task.packName.takeIf { it.isNotBlank() }
            ?: "pack"
        // These strings must match the ones hydrateIncompleteTasksFromDisk parses back. Any value
        // other than "user_owned" reads back as ClientStore.
        val authKey = when (task.downloadAuth) {
            ResourcePackDownloadAuth.ClientStore -> "client_store"
            ResourcePackDownloadAuth.UserOwned -> "user_owned"
        }
        val item = ResourcePackIncompletePersistence.Item(
            packId = task.packId,
            taskId = task.taskId,
            packName = task.packName,
            fallbackBaseName = base,
            safeBaseName = task.safeBaseName,
            totalBytes = task.totalBytes,
            downloadAuth = authKey
        )
        synchronized(persistLock) {
            val cur = ResourcePackIncompletePersistence.read(dir).filterNot { it.packId == task.packId }
            ResourcePackIncompletePersistence.write(dir, cur + item)
        }
    }

    /** Persists the task's incomplete record at most once per 512 KiB received. */
    private fun maybePersistProgressThrottled(taskId: String, receivedBytes: Long) {
        // With no entry the baseline is 0, so a fresh download first persists at 524288 bytes. A
        // resumed task with no entry persists as soon as its total passes that figure.
        val last = lastPersistProgressBytes[taskId] ?: 0L
        if (receivedBytes - last < 512L * 1024L) return
        // The baseline advances before the lookup, so if the task has already been removed the
        // next write still waits another 512 KiB.
        lastPersistProgressBytes[taskId] = receivedBytes
        upsertIncompleteFromTask(_tasks.value.find { it.taskId == taskId } ?: return)
    }

    /**
     * Rebuilds Paused tasks for downloads that were unfinished when the process ended. It uses
     * persisted records that still have a partial file and no completed file. It also turns stray
     * non-empty partial files with no record into placeholder records.
     */
    private fun hydrateIncompleteTasksFromDisk() {
        val dir = storeDir()
        if (!dir.isDirectory) return
        // Records whose partial file is gone are dropped and written back, but only when something
        // was actually removed.
        synchronized(persistLock) {
            val prev = ResourcePackIncompletePersistence.read(dir)
            val pruned = prev.filter { partialFile(it.packId).isFile }
            if (pruned.size != prev.size) {
                ResourcePackIncompletePersistence.write(dir, pruned)
            }
        }
        val fromJson = ResourcePackIncompletePersistence.read(dir).filter { !hasCompletedPackOnDisk(it.packId) }

        // Only names of the exact form "partial_<digits>.part" count as orphans. Empty files are
        // ignored, as are packs already covered by a record and packs already completed.
        val orphanRe = Regex("^partial_(\\d+)\\.part$")
        val coveredByJson = fromJson.map { it.packId }.toSet()
        val orphanItems = dir.listFiles().orEmpty().mapNotNull { f ->
            if (!f.isFile) return@mapNotNull null
            val pid = orphanRe.matchEntire(f.name)?.groupValues?.get(1)?.toIntOrNull() ?: return@mapNotNull null
            if (f.length() == 0L || pid in coveredByJson || hasCompletedPackOnDisk(pid)) return@mapNotNull null
            pid
        }.toSet().map { pid ->
            ResourcePackIncompletePersistence.Item(
                packId = pid,
                taskId = "restored_incomplete_$pid",
                packName = "pack",
                fallbackBaseName = "pack",
                safeBaseName = null,
                totalBytes = null,
                downloadAuth = null
            )
        }

        val rehydrated = (fromJson + orphanItems.filter { o -> fromJson.none { e -> e.packId == o.packId } })
        if (rehydrated.isEmpty()) return

        var restored: List<ResourcePackDownloadTask>
        // The list is rebuilt inside the retry loop, so if another writer changes _tasks, the
        // check against tasks already in memory runs again on the fresh list.
        do {
            val cur = _tasks.value
            restored = rehydrated.mapNotNull { item ->
                if (cur.any { it.packId == item.packId }) return@mapNotNull null
                val part = partialFile(item.packId)
                if (!part.isFile) return@mapNotNull null
                val recv = part.length()
                val tb = item.totalBytes
                // Progress comes from the partial file's length: 300 bytes of a 1200-byte total
                // gives 0.25. With an unknown or zero total it stays at 0.
                val progress = if (tb != null && tb > 0) (recv.toFloat() / tb).coerceIn(0f, 1f) else 0f
                ResourcePackDownloadTask(
                    taskId = item.taskId,
                    packId = item.packId,
                    packName = item.packName.ifBlank { "pack" },
                    phase = ResourcePackDownloadPhase.Paused,
                    progress = progress,
                    receivedBytes = recv,
                    totalBytes = tb,
                    errorMessage = null,
                    tempFile = part,
                    finalFile = null,
                    safeBaseName = item.safeBaseName,
                    createdAt = part.lastModified(),
                    downloadAuth = when (item.downloadAuth) {
                        "user_owned" -> ResourcePackDownloadAuth.UserOwned
                        else -> ResourcePackDownloadAuth.ClientStore
                    }
                )
            }
        } while (!_tasks.compareAndSet(cur, restored + cur))

        // Placeholder tasks built from orphan files are written as records now, so the next start
        // finds them in the persisted list.
        rehydrated.filter { it.taskId.startsWith("restored_incomplete_") }.forEach { item ->
            _tasks.value.find { it.taskId == item.taskId }?.let { upsertIncompleteFromTask(it) }
        }
    }

    /**
     * 进程被系统杀掉后内存里无 [ResourcePackDownloadTask]：把磁盘上已完成的 zip 恢复成「已完成」任务。
     * 文件名与 [runDownloadLoop] 一致：`${packId}_${safeBaseName}`。
     */
    private fun hydrateCompletedTasksFromDisk() {
        val dir = storeDir()
        if (!dir.isDirectory) return
        val re = Regex("^(\\d+)_(.+)$")
        // Empty files and names starting with "tmp_" are skipped. Partial files fail the regex
        // below because they do not start with digits.
        val files = dir.listFiles()?.filter {
            it.isFile && it.length() > 0L && !it.name.startsWith("tmp_")
        } ?: return
        val bestPerPack = linkedMapOf<Int, File>()
        for (f in files) {
            val m = re.matchEntire(f.name) ?: continue
            val pid = m.groupValues[1].toIntOrNull() ?: continue
            val prev = bestPerPack[pid]
            // The newest file wins for each pack. With the >= test, a tie goes to the file listed
            // later.
            if (prev == null || f.lastModified() >= prev.lastModified()) {
                bestPerPack[pid] = f
            }
        }
        if (bestPerPack.isEmpty()) return
        var restored: List<ResourcePackDownloadTask>
        do {
            val cur = _tasks.value
            restored = bestPerPack.mapNotNull { (packId, f) ->
                if (cur.any { it.packId == packId && it.phase == ResourcePackDownloadPhase.Completed }) return@mapNotNull null
                val safeBaseName = f.name.removePrefix("${packId}_")
                // "12_My Pack.zip" gives the display name "My Pack". A name of only ".zip" leaves
                // an empty string, which becomes "pack". Auth is not kept in the file name, so
                // ClientStore is assumed.
                val displayName = safeBaseName.substringBeforeLast('.').takeIf { it.isNotBlank() } ?: "pack"
                val length = f.length()
                ResourcePackDownloadTask(
                    taskId = "hydrated_$packId",
                    packId = packId,
                    packName = displayName,
                    phase = ResourcePackDownloadPhase.Completed,
                    progress = 1f,
                    receivedBytes = length,
                    totalBytes = length,
                    errorMessage = null,
                    tempFile = null,
                    finalFile = f,
                    safeBaseName = safeBaseName,
                    createdAt = f.lastModified(),
                    downloadAuth = ResourcePackDownloadAuth.ClientStore
                )
            }
        } while (!_tasks.compareAndSet(cur, restored + cur))
    }

    init {
        // The order matters. Completed tasks are restored first. Records and partial files for
        // those packs are pruned next. Incomplete tasks come last, so no pack is restored both as
        // finished and as paused.
        scope.launch(ioDispatcher) {
            hydrateCompletedTasksFromDisk()
            pruneIncompleteConflictingWithCompletedPacks()
            hydrateIncompleteTasksFromDisk()
        }
    }

    /**
     * The transform can run more than once when another writer wins the compareAndSet, so it must
     * build its result only from the task it is given. Tasks with other ids are passed through
     * unchanged, and an unknown id changes nothing.
     */
    private fun updateTask(taskId: String, transform: (ResourcePackDownloadTask) -> ResourcePackDownloadTask) {
        var next: List<ResourcePackDownloadTask>
        do {
            val cur = _tasks.value
            next = cur.map { t -> if (t.taskId == taskId) transform(t) else t }
        } while (!_tasks.compareAndSet(cur, next))
    }

    fun startDownload(
        packId: Int,
        packName: String,
        fallbackBaseName: String,
        downloadAuth: ResourcePackDownloadAuth = ResourcePackDownloadAuth.ClientStore
    ) {
        // Returns at once; the rest runs on the scope.
        scope.launch {
            startMutex.withLock {
                // A new download replaces every task for the pack, including a Completed one. It
                // also deletes that pack's partial file and persisted record.
                cancelAndRemovePackTasks(packId)
                val taskId = UUID.randomUUID().toString()
                val created = ResourcePackDownloadTask(
                    taskId = taskId,
                    packId = packId,
                    packName = packName,
                    phase = ResourcePackDownloadPhase.Queued,
                    progress = 0f,
                    receivedBytes = 0L,
                    totalBytes = null,
                    errorMessage = null,
                    tempFile = null,
                    finalFile = null,
                    safeBaseName = null,
                    createdAt = System.currentTimeMillis(),
                    downloadAuth = downloadAuth
                )
                // The prepend is retried until no other writer has changed the list in between.
                do {
                    val cur = _tasks.value
                } while (!_tasks.compareAndSet(cur, listOf(created) + cur))
                val job = scope.launch(ioDispatcher) {
                    startDownloadJob(taskId, packId, packName, fallbackBaseName, downloadAuth)
                }
                // The job is stored only after the launch, and startDownloadJob's finally removes
                // it.
                jobs[taskId] = job
            }
        }
    }

    /**
     * Each old task gets a Stop intent before its call and job are cancelled, so its still-running
     * loop treats the interruption as a cancel. Because the tasks are removed from the list, that
     * loop's later updates find no matching id and do nothing.
     */
    private fun cancelAndRemovePackTasks(packId: Int) {
        _tasks.value.filter { it.packId == packId }.forEach { t ->
            cancelIntent[t.taskId] = CancelIntent.Stop
            calls[t.taskId]?.cancel()
            jobs[t.taskId]?.cancel()
            t.tempFile?.delete()
            lastPersistProgressBytes.remove(t.taskId)
        }
        partialFile(packId).delete()
        removeIncompleteRecord(packId)
        var next: List<ResourcePackDownloadTask>
        do {
            val cur = _tasks.value
            next = cur.filter { it.packId != packId }
        } while (!_tasks.compareAndSet(cur, next))
    }

    /**
     * Only a Downloading task can pause. Only the call is cancelled, not the job, so the blocked
     * read ends with an IOException. runDownloadLoop then sees Pause, marks the task Paused and
     * keeps the partial file and its record.
     */
    fun pauseTask(taskId: String) {
        val t = _tasks.value.find { it.taskId == taskId } ?: return
        if (t.phase != ResourcePackDownloadPhase.Downloading) return
        cancelIntent[taskId] = CancelIntent.Pause
        calls[taskId]?.cancel()
    }

    /**
     * The outcome depends on phase. A Downloading task cancels both call and job, and whichever
     * catch runs first reads the Stop intent. A Paused task has nothing running, so its files and
     * record are deleted here and it becomes Cancelled. Tasks in other phases are left as they
     * are.
     */
    fun stopTask(taskId: String) {
        val t = _tasks.value.find { it.taskId == taskId } ?: return
        when (t.phase) {
            ResourcePackDownloadPhase.Downloading -> {
                cancelIntent[taskId] = CancelIntent.Stop
                calls[taskId]?.cancel()
                jobs[taskId]?.cancel()
            }
            ResourcePackDownloadPhase.Queued -> {
                cancelIntent[taskId] = CancelIntent.Stop
                calls[taskId]?.cancel()
                jobs[taskId]?.cancel()
                // A job cancelled before it was dispatched never reaches those catch blocks and
                // leaves the intent unread: the stop is then finished as for a paused task.
                jobs[taskId]?.invokeOnCompletion {
                    if (cancelIntent.remove(taskId) == CancelIntent.Stop) {
                        updateTask(taskId) { it.copy(phase = ResourcePackDownloadPhase.Paused) }
                        stopTask(taskId)
                    }
                }
            }
            ResourcePackDownloadPhase.Paused -> {
                t.tempFile?.delete()
                partialFile(t.packId).delete()
                removeIncompleteRecord(t.packId)
                lastPersistProgressBytes.remove(taskId)
                updateTask(taskId) { it.copy(phase = ResourcePackDownloadPhase.Cancelled, tempFile = null) }
            }
            else -> Unit
        }
    }

    /**
     * The temp file is the task's own, or else the pack's partial file if one exists, and the
     * resume offset is its length. A Paused task resumes only when a temp file can be found, and a
     * Failed one only when that file holds bytes; canResumeAfterFailure applies the same Failed
     * test.
     */
    fun resumeTask(taskId: String) {
        val t = _tasks.value.find { it.taskId == taskId } ?: return
        val tmp = t.tempFile ?: partialFile(t.packId).takeIf { it.isFile }
        val resumeFrom = tmp?.takeIf { it.isFile }?.length() ?: 0L
        val canResume =
            t.phase == ResourcePackDownloadPhase.Paused ||
                (t.phase == ResourcePackDownloadPhase.Failed && resumeFrom > 0L)
        if (!canResume) return
        val temp = tmp ?: return
        // For a paused task with a 40000-byte partial file this is 40000, which becomes "Range:
        // bytes=40000-".
        val resumeOffset = temp.length()
        val fallbackBaseName = t.safeBaseName?.removeSuffix(".zip")
            ?: t.packName.takeIf { it.isNotBlank() }
            ?: "pack"
        // The task is switched to Queued before it restarts, so a second resume made before the
        // loop marks it Downloading finds nothing to resume and starts no second loop.
        updateTask(taskId) {
            it.copy(phase = ResourcePackDownloadPhase.Queued, tempFile = temp, errorMessage = null)
        }
        scope.launch {
            startMutex.withLock {
                val job = scope.launch(ioDispatcher) {
                    resumeTaskJob(taskId, t, fallbackBaseName, resumeOffset, temp)
                }
                jobs[taskId] = job
            }
        }
    }

    /**
     * Works in any phase. It deletes only the temp and partial files and the persisted record. A
     * completed task's final file stays in the store folder, where hydrateCompletedTasksFromDisk
     * can restore it at the next start.
     */
    fun removeTask(taskId: String) {
        cancelIntent[taskId] = CancelIntent.Stop
        calls[taskId]?.cancel()
        jobs[taskId]?.cancel()
        val t = _tasks.value.find { it.taskId == taskId }
        var next: List<ResourcePackDownloadTask>
        do {
            val cur = _tasks.value
            next = cur.filter { it.taskId != taskId }
        } while (!_tasks.compareAndSet(cur, next))
        if (t != null) {
            t.tempFile?.delete()
            partialFile(t.packId).delete()
            removeIncompleteRecord(t.packId)
            lastPersistProgressBytes.remove(t.taskId)
        }
    }

    /**
     * Several tasks for one pack can exist after hydration. The newest by createdAt is returned;
     * restored tasks use the file's modification time.
     */
    fun taskForPack(packId: Int): ResourcePackDownloadTask? =
        _tasks.value.filter { it.packId == packId }.maxByOrNull { it.createdAt }

    fun canResumeAfterFailure(task: ResourcePackDownloadTask): Boolean {
        if (task.phase != ResourcePackDownloadPhase.Failed) return false
        val f = task.tempFile ?: partialFile(task.packId).takeIf { it.isFile } ?: return false
        return f.length() > 0L
    }

    /**
     * Shared by fresh starts and resumes. Any exception other than cancellation marks the task
     * Failed and persists it, so it can be resumed later.
     */
    private suspend fun startDownloadJob(
        taskId: String,
        packId: Int,
        packName: String,
        fallbackBaseName: String,
        downloadAuth: ResourcePackDownloadAuth,
        // A fresh start has offset 0 and no temp file.
        resumeFrom: Long = 0L,
        resumeTemp: File? = null,
    ) {
        try {
            runDownloadLoop(
                taskId = taskId,
                packId = packId,
                packName = packName,
                fallbackBaseName = fallbackBaseName,
                resumeFrom = resumeFrom,
                resumeTemp = resumeTemp,
                downloadAuth = downloadAuth
            )
        } catch (e: CancellationException) {
            // This catch must come first: CancellationException is an IllegalStateException, so
            // the general catch below would otherwise turn cancellations into Failed.
            throw e
        } catch (e: Exception) {
            // This also catches the error("empty_body") thrown inside runDownloadLoop, since that
            // is not an IOException.
            updateTask(taskId) {
                it.copy(
                    phase = ResourcePackDownloadPhase.Failed,
                    errorMessage = NetworkFault.userMessage(appContext, e)
                )
            }
            _tasks.value.find { it.taskId == taskId }?.let { upsertIncompleteFromTask(it) }
        } finally {
            // Clears the maps even on cancellation, so a later stop or pause does not reach a
            // finished job or call.
            jobs.remove(taskId)
            calls.remove(taskId)
        }
    }

    private suspend fun resumeTaskJob(taskId: String, task: ResourcePackDownloadTask, fallback: String, resumeFrom: Long, temp: File) =
        startDownloadJob(taskId, task.packId, task.packName, fallback, task.downloadAuth, resumeFrom, temp)

    /**
     * A resume passes its own temp file. A fresh start uses the pack's partial file and deletes
     * any stale copy first, so old bytes are never appended to.
     */
    private suspend fun runDownloadLoop(
        taskId: String,
        packId: Int,
        packName: String,
        fallbackBaseName: String,
        resumeFrom: Long,
        resumeTemp: File?,
        downloadAuth: ResourcePackDownloadAuth
    ) {
        val dir = storeDir()
        val temp = resumeTemp ?: partialFile(packId).also {
            if (resumeFrom == 0L && it.exists()) it.delete()
        }

        updateTask(taskId) {
            it.copy(phase = ResourcePackDownloadPhase.Downloading, tempFile = temp, errorMessage = null)
        }
        // Persisting as soon as the task is Downloading means a process killed mid-transfer still
        // leaves a record to resume from.
        _tasks.value.find { it.taskId == taskId }?.let { upsertIncompleteFromTask(it) }

        val reqBuilder = Request.Builder().url(downloadUrl(packId, downloadAuth)).get()
        // Asks the server for the bytes from the offset onward. The reply code decides later
        // whether the data is appended or written from scratch.
        if (resumeFrom > 0) {
            reqBuilder.addHeader("Range", "bytes=$resumeFrom-")
        }
        val request = reqBuilder.build()
        val call = downloadClient.newCall(request)
        // Registered before execute(), so pause and stop can cancel a request that is still
        // connecting.
        calls[taskId] = call
        try {
            call.execute().use { response ->
                val body = response.body ?: error("empty_body")
                // A failure reply keeps the partial file. The message is the JSON "message" field
                // when present, otherwise "HTTP <code> <body>". For example, a 404 with body
                // "gone" gives "HTTP 404 gone".
                if (!response.isSuccessful) {
                    val errText = body.string()
                    val msg = runCatching {
                        gson.fromJson(errText, ResourcePackReadResponse::class.java).message
                    }.getOrNull()?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code} $errText"
                    updateTask(taskId) {
                        it.copy(phase = ResourcePackDownloadPhase.Failed, errorMessage = msg)
                    }
                    _tasks.value.find { it.taskId == taskId }?.let { upsertIncompleteFromTask(it) }
                    return
                }
                // The server ignored the Range header: start over from scratch.
                if (resumeFrom > 0 && response.code == 200) {
                    // The full body would overwrite the partial file, so the partial is deleted
                    // and the loop restarts at offset 0 with no temp, reusing the pack's partial
                    // file.
                    body.close()
                    temp.delete()
                    runDownloadLoop(taskId, packId, packName, fallbackBaseName, 0L, null, downloadAuth)
                    return
                }
                val disp = parseContentDispositionFilename(response.header("Content-Disposition"))
                // The name comes from the reply header if present, otherwise from a name stored on
                // the task, otherwise "<fallbackBaseName>.zip". Every choice passes through
                // sanitizeFileName.
                val safe = sanitizeFileName(disp ?: _tasks.value.find { it.taskId == taskId }?.safeBaseName ?: "$fallbackBaseName.zip")
                updateTask(taskId) { it.copy(safeBaseName = safe) }
                _tasks.value.find { it.taskId == taskId }?.let { upsertIncompleteFromTask(it) }

                val totalFromHeader = parseTotalBytes(response, resumeFrom)
                updateTask(taskId) { it.copy(totalBytes = totalFromHeader) }
                _tasks.value.find { it.taskId == taskId }?.let { upsertIncompleteFromTask(it) }

                // Bytes are appended only for a 206 reply to a ranged request; every other case
                // rewrites the file from its start.
                val append = resumeFrom > 0L && response.code == 206
                // Both streams are closed here before the rename, so the temp file is fully
                // written and no longer open.
                FileOutputStream(temp, append).use { out ->
                    body.byteStream().use { input ->
                        copyWithProgress(taskId, input, out, resumeFrom, totalFromHeader)
                    }
                }

                // The completed name "<packId>_<safe>" is the pattern the hydrate and lookup
                // functions match.
                val final = File(dir, "${packId}_$safe")
                if (final.exists()) final.delete()
                // When renameTo reports failure, the data is copied over the final file and the
                // temp file is deleted.
                if (!temp.renameTo(final)) {
                    temp.copyTo(final, overwrite = true)
                    temp.delete()
                }
                val size = final.length()
                updateTask(taskId) {
                    it.copy(
                        phase = ResourcePackDownloadPhase.Completed,
                        progress = 1f,
                        receivedBytes = size,
                        totalBytes = size,
                        tempFile = null,
                        finalFile = final,
                        errorMessage = null
                    )
                }
                // The record and throttle entry go only after the task is marked Completed.
                removeIncompleteRecord(packId)
                lastPersistProgressBytes.remove(taskId)
            }
        } catch (e: CancellationException) {
            // Reached when the job is cancelled, usually through ensureActive in copyWithProgress.
            // A Stop intent deletes the data and marks the task Cancelled. Any other cancellation
            // is rethrown, leaving the phase unchanged.
            if (cancelIntent.remove(taskId) == CancelIntent.Stop) {
                temp.delete()
                partialFile(packId).delete()
                removeIncompleteRecord(packId)
                lastPersistProgressBytes.remove(taskId)
                updateTask(taskId) { it.copy(phase = ResourcePackDownloadPhase.Cancelled, tempFile = null) }
            } else {
                throw e
            }
        } catch (e: IOException) {
            // Cancelling an OkHttp call makes its blocked execute or read throw an IOException, so
            // pause and stop usually arrive here. The intent is removed as it is read, so later
            // handlers do not see it again.
            val intent = cancelIntent.remove(taskId)
            if (intent == CancelIntent.Pause) {
                updateTask(taskId) { it.copy(phase = ResourcePackDownloadPhase.Paused, errorMessage = null) }
                _tasks.value.find { it.taskId == taskId }?.let { upsertIncompleteFromTask(it) }
            } else if (intent == CancelIntent.Stop || call.isCanceled()) {
                // A cancelled call with no intent recorded is also treated as a stop.
                temp.delete()
                partialFile(packId).delete()
                removeIncompleteRecord(packId)
                lastPersistProgressBytes.remove(taskId)
                updateTask(taskId) { it.copy(phase = ResourcePackDownloadPhase.Cancelled, tempFile = null) }
            } else {
                // Any other I/O error marks the task Failed and keeps its partial file and record,
                // so canResumeAfterFailure can offer a resume.
                val msg = NetworkFault.userMessage(appContext, e)
                updateTask(taskId) {
                    it.copy(phase = ResourcePackDownloadPhase.Failed, errorMessage = msg)
                }
                _tasks.value.find { it.taskId == taskId }?.let { upsertIncompleteFromTask(it) }
            }
        } finally {
            calls.remove(taskId)
        }
    }

    /**
     * Copies the body in 8 KiB reads. It checks for cancellation before each read, so cancelling
     * the job stops the copy within one buffer.
     */
    private suspend fun copyWithProgress(
        taskId: String,
        input: InputStream,
        out: FileOutputStream,
        initialReceived: Long,
        totalBytes: Long?
    ) {
        val buf = ByteArray(1024 * 8)
        var sessionRead = 0L
        var batch = 0L
        var lastPush = 0L
        while (true) {
            currentCoroutineContext().ensureActive()
            val n = input.read(buf)
            if (n == -1) break
            out.write(buf, 0, n)
            sessionRead += n
            batch += n

            // Counts include bytes from earlier sessions. With 400000 already on disk, 100000 read
            // now and a total of 1000000, progress is 0.5.
            val totalReceived = initialReceived + sessionRead
            val now = System.currentTimeMillis()
            val p = if (totalBytes != null && totalBytes > 0L) {
                (totalReceived.toFloat() / totalBytes).coerceIn(0f, 1f)
            } else 0f
            // Pushes an update when more than 200 ms have passed or 256 KiB has built up since the
            // last push. Because lastPush starts at 0, the first chunk always pushes. When the
            // total is unknown, the earlier progress value is kept.
            if (now - lastPush > 200L || batch >= 256L * 1024L) {
                updateTask(taskId) { task ->
                    task.copy(
                        receivedBytes = totalReceived,
                        totalBytes = totalBytes ?: task.totalBytes,
                        progress = if (totalBytes != null && totalBytes > 0L) p else task.progress
                    )
                }
                lastPush = now
                batch = 0L
                maybePersistProgressThrottled(taskId, totalReceived)
            }
        }
        // Bytes read after the last push are not reported here; runDownloadLoop sets the final
        // size once the file is renamed.
        out.flush()
    }

    /**
     * Returns null when no non-empty, non-"tmp_" file named "<packId>_…" exists. Otherwise it
     * returns the newest one by modification time.
     */
    fun findBestCompletedZipForPack(packId: Int): File? {
        val dir = storeDir()
        if (!dir.isDirectory) return null
        val re = Regex("^(\\d+)_(.+)$")
        // On equal timestamps the file listed last wins.
        return dir.listFiles()?.filter {
            it.isFile && it.length() > 0L && !it.name.startsWith("tmp_") && re.matchEntire(it.name)?.groupValues?.get(1)?.toIntOrNull() == packId
        }?.asReversed()?.maxByOrNull { it.lastModified() }
    }

    /**
     * Returns true only for a regular file of at least 4 bytes whose first two bytes equal the two
     * constants. Any failure while opening or reading makes runCatching return false.
     */
    fun isUsableStorePackageZip(f: File): Boolean {
        return runCatching {
            if (!f.isFile || f.length() < 4L) return@runCatching false
            RandomAccessFile(f, "r").use { raf ->
                val a = raf.readByte()
                val b = raf.readByte()
                (a == 0x50.toByte() && b == 0x4B.toByte())
            }
        }.getOrDefault(false)
    }
}
