/*
 * Stores objects of the class given as clazz as JSON files in an app-specific external folder,
 * using Gson. Subclasses supply the file name through getConfigFilename, and every method rebuilds
 * the full path from getConfigFolder plus that name. read and write handle a JSON array of T.
 * readInstance and writeInstance handle a single object, and readInstance falls back to a fresh
 * default instance when the file is missing.
 */
package com.dalbedex.android_tv

import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.microsoft.appcenter.crashes.Crashes

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

abstract class JSONActions<T>(private val clazz: Class<T>) {
    inline fun <reified T> Gson.fromJson(json: String): T =
        fromJson(json, object : TypeToken<T>() {}.type)

    protected fun getConfigFolder(): String {

        return File(
            (MawiOriginApp.appContext.getExternalFilesDir(null)?.absolutePath + "/"),
            "GreenwareTechnologies/tv-client"
        ).absolutePath
    }

    protected abstract fun getConfigFilename(): String;

    protected fun read(): List<T> {
        var absolutePath = File(getConfigFolder(), getConfigFilename()).absolutePath
        if (File(absolutePath).exists()) {
            val jsonStr = File(absolutePath).readText()

            // getParameterized builds List<T> from the runtime clazz, because the erased T alone
            // would make Gson produce maps instead of T objects.
            val listType = TypeToken.getParameterized(List::class.java, clazz).type
            var data: List<T> = Gson().fromJson(jsonStr, listType)
            return data
        } else
            return listOf()
    }

    fun String.combinePath(vararg paths: String): String {
        return trimEnd(*charArrayOf()) + '/' + paths.joinToString("/").trimStart(*charArrayOf())
    }

    fun deleteFile() {
        var absolutePath = File(getConfigFolder(), getConfigFilename()).absolutePath
        if (File(absolutePath).exists())
            File(absolutePath).delete()
    }

    protected fun fileExists(): Boolean {
        var absolutePath = File(getConfigFolder(), getConfigFilename()).absolutePath
        return File(absolutePath).exists()
    }

    protected fun write(listOfT: List<T>) {
        // mkdirs also creates missing parent folders, so the first write succeeds before any
        // folder exists.
        if (!File(getConfigFolder()).exists()) {
            File(getConfigFolder()).mkdirs();
        }
        val jsonData = Gson().toJson(listOfT)
        val jsonFilePath = File(getConfigFolder(), getConfigFilename()).absolutePath
        var jsonFile = File(jsonFilePath)
        jsonFile.writeText(jsonData!!)
    }

    protected open fun readInstance(): T {
        var absolutePath = File(getConfigFolder(), getConfigFilename()).absolutePath
        if (File(absolutePath).exists()) {
            var jsonStr = File(absolutePath).readText()
            var data: T = Gson().fromJson(jsonStr, clazz)
            return data
        } else {
            // newInstance needs a no-argument constructor that can be reached, otherwise it
            // throws.
            return clazz.newInstance()
        }
    }

    protected open fun writeInstance(model: T) {

        if (!File(getConfigFolder()).exists()) {
            File(getConfigFolder()).mkdirs();
        }

        val jsonString = Gson().toJson(model)
        val file = File(getConfigFolder())

        val jsonFilePath = File(file, getConfigFilename()).path

        val configFile = File(jsonFilePath)

        // FileWriter creates or truncates the file, so the whole content is replaced, and use
        // closes the writer even if write throws.
        val writer = BufferedWriter(FileWriter(configFile))
        writer.use{
            writer.write(jsonString)

            // The file already exists once FileWriter has opened it, so this check does not show
            // whether the JSON was fully flushed.
            if (configFile.exists()) {
                Log.i("JSONActions", "File created successfully: ${configFile.absolutePath}")
            } else {
                Crashes.trackError(Throwable("Error creating file"))
                Log.e("JSONActions", "Error creating file")
            }
        }

    }


}
