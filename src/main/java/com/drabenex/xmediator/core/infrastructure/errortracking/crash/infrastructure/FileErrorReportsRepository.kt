/*
 * Persists error reports as one JSON file per report in a folder under the app cache directory.
 * save writes a report to error-<id>.json, findAll parses every matching file back into reports,
 * and delete removes the file for a report's id. Each operation catches its exceptions, so callers
 * get no error signal; findAll then returns an empty list.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure

import android.content.Context
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.nowInSeconds
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository.ErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class FileErrorReportsRepository(
    private val context: Context,
    private val timeProvider: TimeProvider
) : ErrorReportsRepository {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun save(errorReport: ErrorReport) {
        runCatching {
            val jsonObject = errorReport.toJSONObject()
            // The file name depends only on the id, so saving a report with an existing id
            // overwrites the earlier file.
            FileWriter(getErrorReportFile(errorReport.id)).use { fileWriter ->
                fileWriter.write(jsonObject.toString())
            }
        }
    }

    override fun findAll(): List<ErrorReport> = runCatching {
        getAllErrorReportsFiles().mapNotNull { errorReportFile ->
            // Report files that can't be parsed are discarded
            try {
                FileReader(errorReportFile).use { fileReader ->
                    JSONObject(fileReader.readText()).toErrorReport(timeProvider.nowInSeconds())
                }
            } catch (exception: JSONException) {
                // Deleting the unparseable file keeps it from being read again later; other
                // exceptions, such as I/O failures, reach the outer runCatching and empty the
                // whole result.
                errorReportFile.delete()
                null
            }
        }
    }.getOrDefault(emptyList())

    override fun delete(errorReport: ErrorReport) {
        runCatching {
            getErrorReportFile(errorReport.id).delete()
        }
    }

    private fun getAllErrorReportsFiles(): List<File> {
        val result = mutableListOf<File>()
        val eventsDirectory = getErrorsDirectory()
        // list() gives null when the directory can't be read, which yields no files.
        val names = eventsDirectory.list() ?: return result
        names.forEach { fileName ->
            if (fileName.startsWith("error-") && fileName.endsWith(".json")) {
                result.add(File(eventsDirectory, fileName))
            }
        }
        return result
    }

    private fun getErrorReportFile(id: String): File = File(getErrorsDirectory(), "error-$id.json")

    private fun getErrorsDirectory(): File {
        val cacheDir = context.applicationContext.cacheDir
        val errorsDir = File(cacheDir, "xmediator-errors")
        // The directory is created on each call if missing; a failed mkdir is ignored here.
        if (!errorsDir.exists()) {
            errorsDir.mkdir()
        }
        return errorsDir
    }
}
