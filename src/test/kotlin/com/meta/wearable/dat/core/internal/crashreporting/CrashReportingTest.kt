/*
 * Exercises CrashReporter and CrashReportStorage. It covers installing the reporter as the default
 * uncaught-exception handler and turning an SDK exception, or a raw native dump in its directory,
 * into a stored report. It also covers listing, pruning and deleting reports. setUp saves the JVM
 * default handler and puts appHandler in its place before create, so tests can see whether the
 * reporter passes exceptions on. tearDown uninstalls the reporter and restores the saved default.
 */
package com.meta.wearable.dat.core.internal.crashreporting

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.meta.wearable.dat.core.types.DatException
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.WearablesError
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  /**
   * CopyOnWriteArrayList because appHandler adds from the crashing worker thread while the test
   * reads from its own.
   */
  private val passedOn = CopyOnWriteArrayList<Throwable>()
  private val appHandler = Thread.UncaughtExceptionHandler { _, e -> passedOn += e }
  /**
   * The JVM default from before the test, put back in tearDown so later tests keep their handler.
   */
  private var original: Thread.UncaughtExceptionHandler? = null
  private lateinit var reporter: CrashReporter

  @Before
  fun setUp() {
    original = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler(appHandler)
    reporter = CrashReporter.create(context)
  }

  @After
  fun tearDown() {
    reporter.uninstall()
    Thread.setDefaultUncaughtExceptionHandler(original)
  }

  private fun crashOnThread(body: () -> Unit) {
    val thread = Thread(body, "worker")
    thread.start()
    // join waits at most five seconds, and the assertion confirms the thread has ended, so the
    // uncaught handler has already run on it.
    thread.join(5000)
    assertFalse(thread.isAlive)
  }

  @Test
  fun uncaughtSdkExceptionIsReportedAndPassedOn() {
    reporter.install()
    assertSame(reporter, CrashReporter.shared)
    // getOrThrow on a failed DatResult throws a DatException from DatResult's own code, so the
    // trace carries the SDK frames the assertions below look for.
    crashOnThread { DatResult.failure<Unit, WearablesError>(WearablesError.NOT_INITIALIZED).getOrThrow() }

    // The reporter hands the exception on: appHandler saw it exactly once.
    assertEquals(1, passedOn.size)
    // A fresh storage over the same directory shows the report was written to disk.
    val reports = CrashReportStorage(File(context.filesDir, CrashReporter.DIRECTORY)).loadReports()
    assertEquals(1, reports.size)
    val report = reports.single()
    assertEquals(DatException::class.java.name, report.exceptionInfo?.className)
    assertEquals("worker", report.exceptionInfo?.threadName)
    assertTrue(report.jvmFrames.any { it.className.startsWith(DatResult::class.java.name) })
    // Every kept JVM frame is from the SDK's packages, so frames such as the thread's own run
    // method are not in the report.
    assertTrue(report.jvmFrames.all { it.className.startsWith("com.meta.wearable.dat.") })
    assertNull(report.signalInfo)

    // Once uninstalled, the app's own handler is the default again.
    reporter.uninstall()
    assertSame(appHandler, Thread.getDefaultUncaughtExceptionHandler())
  }

  @Test
  fun crashWithoutSdkFramesLeavesNoReport() {
    reporter.install()
    val foreign = IllegalStateException("app bug").apply {
      // A stack with a single frame from outside the SDK makes the exception wholly foreign to it.
      stackTrace = arrayOf(StackTraceElement("com.example.App", "onClick", "App.kt", 12))
    }
    crashOnThread { throw foreign }
    // The app handler still receives it, unchanged and only once.
    assertEquals(listOf<Throwable>(foreign), passedOn.toList())
    assertTrue(reporter.storage.loadReports().isEmpty())
  }

  @Test
  fun rawDumpBecomesReportOnInstall() {
    val name = "libglasses.so".toByteArray()
    // The buffer is sized to exactly the bytes put below, 73 for the 13-byte name, so array()
    // writes no trailing zeros into the file.
    val dump = ByteBuffer.allocate(20 + 2 * 8 + 4 + 20 + name.size).order(ByteOrder.LITTLE_ENDIAN)
    dump.putInt(11).putInt(1).putLong(0L).putInt(2)
    dump.putLong(0x1800L).putLong(0x9000L)
    dump.putInt(1).putLong(0x1000L).putLong(0x2000L).putInt(name.size).put(name)
    val raw = File(reporter.directory, "native.dmp")
    raw.writeBytes(dump.array())

    // The dump is written before install, since install is where raw dumps in the directory are
    // converted.
    reporter.install()

    // Conversion consumes the raw file, leaving only the stored report.
    assertFalse(raw.exists())
    val report = reporter.storage.loadReports().single()
    assertEquals("SIGSEGV", report.signalInfo?.signalName)
    assertNull(report.signalInfo?.faultAddress)
    // The expected frames: the first lies in libglasses.so at offset 0x800, and the second
    // resolves to no library and so has no offset.
    assertEquals(listOf("libglasses.so", null), report.nativeFrames.map { it.sharedLibrary })
    assertEquals(0x800L, report.nativeFrames[0].libraryOffset)
    assertNull(report.nativeFrames[1].libraryOffset)
  }

  @Test
  fun reportsListNewestFirstPruneAndDelete() {
    val storage = reporter.storage
    val base = 1_700_000_000_000L
    // Times out of order, one across a digit-count change of the seconds, to check text sorting.
    listOf(3L, 1L, 12L, 2L).forEach { s ->
      storage.save(
          CrashReport("r$s", CrashReportUtils.iso8601FromMillis(base + s * 1000), null, null,
              emptyList(), emptyList(), emptyList(), CrashReportUtils.collectDeviceInfo(), "1"))
    }
    // loadReports lists newest first, so r12, with the latest time, leads.
    assertEquals(listOf("r12", "r3", "r2", "r1"), storage.loadReports().map { it.reportId })

    // Keeping 2 drops the two oldest, r2 and r1.
    storage.pruneExcessReports(2)
    assertEquals(listOf("r12", "r3"), storage.loadReports().map { it.reportId })

    // delete takes a report id and removes only that report.
    storage.delete("r12")
    assertEquals(listOf("r3"), storage.loadReports().map { it.reportId })
    storage.deleteAll()
    assertTrue(storage.loadReports().isEmpty())
  }
}
