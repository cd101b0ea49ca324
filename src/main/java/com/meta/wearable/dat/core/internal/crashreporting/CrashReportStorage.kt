package com.meta.wearable.dat.core.internal.crashreporting

import com.facebook.debug.log.BLog
import com.google.gson.Gson
import java.io.File
import java.io.FileFilter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Persistent storage for [CrashReport] files on-device in [storageDirectory].
 *
 * Reports are stored as JSON files; raw native crash files in the same directory can be converted
 * into JSON reports with [processRawCrashFiles].
 */
class CrashReportStorage(private val storageDirectory: File) {

  private val gson = Gson()

  init {
    if (!storageDirectory.exists()) {
      storageDirectory.mkdirs()
    }
  }

  /**
   * Loads all stored crash reports.
   *
   * @return List of crash reports, newest first, empty if none found.
   */
  fun loadReports(): List<CrashReport> {
    val jsonFiles =
        storageDirectory.listFiles(FileFilter { it.name.endsWith(".json") })
            ?: return emptyList()

    return jsonFiles
        .mapNotNull { file ->
          try {
            gson.fromJson(file.readText(), CrashReport::class.java)
          } catch (e: Exception) {
            // Unreadable files are skipped and left on disk.
            BLog.e(TAG, "Failed to parse crash report: ${file.name}", e)
            null
          }
        }
        .sortedByDescending { it.timestamp }
  }

  /**
   * Saves a crash report to disk.
   *
   * @param report The crash report to save.
   */
  fun save(report: CrashReport) {
    val file = File(storageDirectory, "dat_crash_${report.reportId}.json")
    try {
      val json = gson.toJson(report)
      file.writeText(json)
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to write crash report: ${report.reportId}", e)
    }
  }

  /** Prunes stored reports so at most [maxCount] remain, keeping the most recent ones. */
  fun pruneExcessReports(maxCount: Int) {
    val reportsByRecency = loadReports()
    if (reportsByRecency.size <= maxCount) return

    // Reports come newest first, so the oldest are deleted. A negative maxCount makes drop throw.
    reportsByRecency.drop(maxCount).forEach { delete(it.reportId) }
  }

  /**
   * Converts raw crash files into [CrashReport] instances saved as normal JSON, then deletes the
   * raw files.
   */
  fun processRawCrashFiles() {
    storageDirectory.listFiles(FileFilter { it.name.endsWith(".dmp") })?.forEach { rawFile ->
      val report = parseRawCrashFile(rawFile)
      if (report != null) {
        save(report)
      }
      // The raw file is deleted whether or not parsing or saving succeeded, so a bad dump is never
      // retried.
      rawFile.delete()
    }
  }

  /**
   * Deletes a single crash report file.
   *
   * @param reportId The ID of the crash report to delete.
   */
  fun delete(reportId: String) {
    File(storageDirectory, "dat_crash_$reportId.json").delete()
  }

  /** Deletes all files in the storage directory. */
  fun deleteAll() {
    // This also removes raw .dmp files and any other file in the directory.
    storageDirectory.listFiles()?.forEach { it.delete() }
  }

  private fun parseRawCrashFile(file: File): CrashReport? {
    val bytes =
        try {
          file.readBytes()
        } catch (e: Exception) {
          return null
        }

    // The fixed header is 4 + 4 + 8 + 4 = 20 bytes: signal, code, fault address and frame count,
    // all little-endian.
    if (bytes.size < 20) return null

    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    return try {
      val signal = buf.int
      val code = buf.int
      val faultAddress = buf.long
      val frameCount = buf.int

      // Capping at 256 keeps frameCount * 8 at most 2048, so the length check cannot overflow.
      if (frameCount < 0 || frameCount > 256) return null
      if (buf.remaining() < frameCount * 8) return null

      val addresses = LongArray(frameCount) { buf.long }

      if (buf.remaining() < 4) return null
      val libraryCount = buf.int
      if (libraryCount < 0 || libraryCount > 64) return null

      val libraries = mutableListOf<SharedLibrary>()
      for (i in 0 until libraryCount) {
        // Each library record needs 20 bytes before its name. A truncated table stops here but
        // still yields a report with the libraries read so far.
        if (buf.remaining() < 8 + 8 + 4) break
        val loadAddress = buf.long
        val size = buf.long
        val nameLength = buf.int

        if (nameLength < 0 || nameLength > 256 || buf.remaining() < nameLength) break
        val nameBytes = ByteArray(nameLength)
        buf.get(nameBytes)
        val name = String(nameBytes, Charsets.UTF_8)

        libraries +=
            SharedLibrary(
                name = name,
                loadAddress = loadAddress,
                size = size,
                buildId = null,
            )
      }

      // A zero fault address is stored as null.
      CrashReport(
          reportId = UUID.randomUUID().toString(),
          timestamp = CrashReportUtils.iso8601FromMillis(file.lastModified()),
          signalInfo =
              SignalInfo(
                  signalNumber = signal,
                  signalName = CrashReportUtils.signalName(signal),
                  si_code = code,
                  faultAddress = faultAddress.takeIf { it != 0L },
              ),
          exceptionInfo = null,
          jvmFrames = emptyList(),
          nativeFrames =
              addresses.map { addr ->
                val lib =
                    libraries.find { lib ->
                      addr >= lib.loadAddress && addr < (lib.loadAddress + lib.size)
                    }
                // A frame maps to the library whose [loadAddress, loadAddress + size) holds its
                // pc. For example, load 0x1000, size 0x2000 and pc 0x1800 give offset 0x800.
                // Unmatched frames get a null library and offset.
                NativeStackFrame(
                    pc = addr,
                    sharedLibrary = lib?.name,
                    libraryOffset = lib?.let { addr - it.loadAddress },
                    methodName = null,
                    sourceFile = null,
                )
              },
          sharedLibraries = libraries,
          deviceInfo = CrashReportUtils.collectDeviceInfo(),
          sdkVersion = "0.9.0.30.0",
      )
    } catch (e: Exception) {
      BLog.e(TAG, "Failed to parse raw crash file: ${file.name}", e)
      null
    }
  }

  private companion object {
    const val TAG = "DAT:CrashReportStorage"
  }
}
