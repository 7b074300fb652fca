package com.bravemex.qrtransfer.receive

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.bravemex.qrtransfer.core.Crypto
import com.bravemex.qrtransfer.core.FileChunkStore
import com.bravemex.qrtransfer.core.Finisher
import com.bravemex.qrtransfer.core.Frame
import com.bravemex.qrtransfer.core.ReceiveException
import com.bravemex.qrtransfer.core.Receiver
import com.bravemex.qrtransfer.core.TransferMeta

import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * Owns one receive attempt. Resetting, finishing and store cleanup run
 * on [executor]; progress callbacks are posted to the main thread.
 */
class ReceiveSession(
    private val context: Context,
    private val executor: Executor,
    private val onProgress: (Progress) -> Unit,
) {
    private val store = FileChunkStore(File(context.cacheDir, "incoming.chunks"))
    private val receiver = Receiver(store)
    private val main = Handler(Looper.getMainLooper())
    private var meta: TransferMeta? = null
    private var restarted = false
    /** When this transfer started; reset on a new stream. */
    private var startedAt = 0L
    private var lastPublish = 0L

    /** Throughput window: arrival times of frames seen recently. */
    private val recentFrames = ArrayDeque<Long>()

    fun onFrame(frame: Frame) {
        val event = receiver.feed(frame)
        // The clock starts only once the stream total is known. Frames before that leave elapsedMs
        // at 0 and withhold the ETA.
        if (startedAt == 0L && receiver.total > 0) {
            startedAt = SystemClock.uptimeMillis()
        }
        // Every frame counts toward the rate, including duplicates and those that bring no event.
        recordFrame()
        when (event) {
            // A new stream replaced the previous one.
            Receiver.Event.NEW_STREAM -> {
                meta = null
                restarted = true
                // Restarting the clock keeps elapsedMs and the ETA from mixing the old stream's
                // time into the new one. After a rejected frame the total is unknown, so it waits.
                startedAt = if (receiver.total > 0) SystemClock.uptimeMillis() else 0L
            }
            Receiver.Event.MANIFEST -> readMetaEarly()
            else -> {}
        }
        // Covers a manifest that arrives with NEW_STREAM, which has just cleared meta. A failed
        // read is also retried here on each later frame.
        if (receiver.manifest != null && meta == null) readMetaEarly()
        // Only state changes need to punch through the coalescing;
        // ordinary chunks wait for the next 100ms window.
        publish(
            event === Receiver.Event.MANIFEST ||
                event === Receiver.Event.NEW_STREAM ||
                receiver.complete,
        )
    }

    fun onUnreadable() {
        // Unreadable scans still count toward framesPerSecond, so the rate reflects scanning, not
        // just useful frames.
        recordFrame()
        publish(false)
    }

    /** Clears the receive state on the executor. */
    fun reset() {
        executor.execute {
            receiver.reset()
            store.delete()
            meta = null
            restarted = false
            startedAt = 0L
            recentFrames.clear()
            // Forced so the cleared state reaches the UI at once instead of waiting for the next
            // frame.
            publish(true)
        }
    }

    /**
     * Assemble + verify + save off the main thread; [onDone] is posted
     * to the main thread. The chunk store is deleted either way.
     */
    fun finish(onDone: (Outcome) -> Unit) {
        executor.execute {
            val outcome: Outcome = try {
                val file = Finisher.finish(receiver)
                val uri = Saver.save(context, file)
                Outcome.Saved(
                    name = file.meta.name,
                    size = file.meta.size,
                    mimeType = Saver.mimeType(file.meta.type),
                    uri = uri,
                )
            } catch (e: ReceiveException) {
                Outcome.Failed(e.message ?: "Verification failed")
            } catch (e: IOException) {
                Outcome.Failed("Could not save the file: ${e.message}")
            } catch (e: SecurityException) {
                Outcome.Failed("Could not save the file: ${e.message}")
            } finally {
                // Runs whether saving worked or not. Any other exception type escapes the task, so
                // onDone is never posted.
                store.delete()
            }
            main.post { onDone(outcome) }
        }
    }

    /** Delete the chunk store on the executor. */
    fun close() {
        executor.execute { store.delete() }
    }

    private fun readMetaEarly() {
        val m = receiver.manifest ?: return
        // Protected meta is not opened here, so fileName and fileSize stay null.
        if (m.passwordProtected) return
        meta = try {
            val plain = Crypto.open(m.key, m.meta, Crypto.META_AAD)
            TransferMeta.parse(plain)
        } catch (_: Exception) {
            null
        }
    }

    /** ETA from this transfer's elapsed time and per-chunk rate.
     * Withheld until at least ~5% arrived or 3 chunks, whichever is
     * larger, and until two seconds have passed. */
    private fun estimateRemaining(elapsed: Long): Long? {
        val total = receiver.total
        val received = receiver.received
        // With total 200 this needs 10 chunks; with total 40 it needs 3.
        val minSample = maxOf(3, total / 20)
        if (total == 0 || received < minSample || elapsed < 2_000L || received >= total) 
            return null
        // With total 200, received 50 and elapsed 10000 ms: 150 * 10000 / 50 = 30000 ms left. Long
        // arithmetic because elapsed is Long.
        return (total - received) * elapsed / received
    }

    /** Stamp this arrival and drop those older than the window. */
    private fun recordFrame() {
        val now = SystemClock.uptimeMillis()
        recentFrames.addLast(now)
        // The 2000 ms window must match the division by 2.0 in publish.
        while (recentFrames.isNotEmpty() && now - recentFrames.first() > 2_000L)
            recentFrames.removeFirst()
    }

    /** Posts a snapshot at most every 100ms unless forced by a state
     * change that warrants immediate feedback. */
    private fun publish(force: Boolean) {
        val now = SystemClock.uptimeMillis()
        if (!force && now - lastPublish < 100) return
        lastPublish = now
        // Counted within this transfer only.
        val elapsed = if (startedAt != 0L) now - startedAt else 0L
        val m = meta
        val progress = Progress(
            total = receiver.total,
            received = receiver.received,
            hasManifest = receiver.manifest != null,
            fileName = m?.name,
            fileSize = m?.size,
            duplicates = receiver.duplicates,
            framesPerSecond = recentFrames.size / 2.0,
            map = receiver.receivedSet(),
            complete = receiver.complete,
            streamRestarted = restarted,
            elapsedMs = elapsed,
            etaMs = estimateRemaining(elapsed),
        )
        // Cleared after one snapshot, so streamRestarted is true exactly once. NEW_STREAM forces
        // that publish.
        restarted = false
        main.post { onProgress(progress) }
    }
}
