/*
 * Loads and saves the whole DataSet as JSON in one file, data.json inside the folder returned by
 * getConfigFolder. Reads and writes both hold one lock kept in the companion, so every repository
 * built on this class shares it, and a read never overlaps a write within this process. A missing
 * file, an empty file or a read failure gives back an empty DataSet instead of an exception.
 */
package com.dalbedex.android_tv.client.saLogic.dataManagment.base

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.dalbedex.android_tv.JSONActions
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.io.IOException

open class BaseRepository : JSONActions<DataSet>(DataSet::class.java) {

    companion object {

        private val log: Logger = LoggerFactory.getLogger(BaseRepository::class.java)

        /**
         * This object is only used as a monitor for synchronized, never read for data.
         */
        private val readWriteLocker: Any = Any()

        /**
         * Built lazily on first use, then shared by every instance through the companion.
         */
        private val gson: Gson by lazy {
            GsonBuilder()
                // Strings are passed through a UTF-8 round trip before being serialized
                .registerTypeAdapter(String::class.java,
                    JsonSerializer<String> { src, _, _ ->
                        JsonPrimitive(src.toByteArray().decodeToString())
                    })
                .create()
        }
    }

    override fun getConfigFilename(): String {
        return "data.json"
    }

    override fun readInstance(): DataSet {
        synchronized(readWriteLocker) {
            val configFile = File(getConfigFolder(), getConfigFilename())
            return if (configFile.exists()) {
                try {
                    val json = configFile.readText()
                    // Gson returns null for empty content, so an empty file also falls back to a
                    // new DataSet.
                    gson.fromJson(json, DataSet::class.java) ?: DataSet()
                } catch (ex: IOException) {
                    log.error("Error reading instance: ${ex.message}")
                    DataSet()
                }
            } else {
                log.error("File does not exist: $configFile")
                DataSet()
            }
        }
    }

    override fun writeInstance(data: DataSet) {
        synchronized(readWriteLocker) {
            val folder = File(getConfigFolder())

            // Creates any missing parent folders so that the first write, before the folder
            // exists, can still create the file.
            if (!folder.exists()) {
                folder.mkdirs()
            }

            val configFile = File(getConfigFolder(), getConfigFilename())
            val json = gson.toJson(data)
            if (json.isNotEmpty()) {
                try {
                    // Replaces the whole file with the full serialized data set on every write.
                    configFile.writeText(json)
                } catch (ex: IOException) {
                    log.error("Error writing instance: ${ex.message}")
                }
            } else {
                log.error("WriteInstance method tries to write null or empty string. StackTrace: ${Thread.currentThread()}")
            }
        }
    }
}
