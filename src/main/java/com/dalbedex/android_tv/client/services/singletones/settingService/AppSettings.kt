/*
 * Holds the TV client's gateway, connection and playback settings and stores them as
 * pretty-printed JSON in configs.json under the app's files directory. The companion's
 * loadSettings and saveSettings do the file input and output through Gson, with each
 * SerializedName giving the JSON key. A missing file or a failed read yields an all-default
 * instance, with empty strings, zero numbers and false flags. The javax.validation annotations
 * declare constraints for a separate validator, while validate runs its own smaller check on the
 * IP, port and location name and returns messages.
 */
package com.dalbedex.android_tv.client.services.singletones.settingService

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.dalbedex.android_tv.presentation.MawiOriginApp
import java.io.File
import java.io.IOException
import javax.validation.constraints.NotBlank
import javax.validation.constraints.NotNull
import javax.validation.constraints.Positive

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor on
 * the JVM, which Gson can use when building instances.
 */
data class AppSettings(
    @SerializedName("GatewayBackup")
    @field:NotBlank(message = "GatewayBackup cannot be empty")
    var gatewayBackup: String = "",

    @SerializedName("HasProxy")
    @field:NotNull(message = "HasProxy cannot be null")
    var hasProxy: Boolean = false,

    @SerializedName("GeneralGatewayIp")
    @field:NotBlank(message = "GeneralGatewayIp cannot be empty")
    var generalGatewayIp: String = "",

    @SerializedName("GatewayIp")
    @field:NotBlank(message = "GatewayIp cannot be empty")
    var gatewayIp: String = "",

    @SerializedName("GatewayPort")
    @field:Positive(message = "GatewayPort must be a positive number")
    var gatewayPort: Int = 0,

    @SerializedName("SignalRPath")
    @field:NotBlank(message = "SignalRPath cannot be empty")
    var signalRPath: String = "",

    @SerializedName("HubName")
    @field:NotBlank(message = "HubName cannot be empty")
    var hubName: String = "",

    @SerializedName("HostName")
    @field:NotBlank(message = "HostName cannot be empty")
    var hostName: String = "",

    @SerializedName("ClientSettingsProvider.ServiceUri")
    @field:NotBlank(message = "ClientSettingsProvider.ServiceUri cannot be empty")
    var clientSettingsProviderServiceUri: String = "",

    @SerializedName("AppsNeedingSync")
    @field:NotBlank(message = "AppsNeedingSync cannot be empty")
    var appsNeedingSync: String = "",

    @SerializedName("AppsNeeding1SecDelay")
    @field:NotBlank(message = "AppsNeeding1SecDelay cannot be empty")
    var appsNeeding1SecDelay: String = "",

    @SerializedName("SnapshotInterval")
    @field:Positive(message = "SnapshotInterval must be a positive number")
    var snapshotInterval: Int = 0,

    @SerializedName("StartPlayingDelay")
    @field:Positive(message = "StartPlayingDelay must be a positive number")
    var startPlayingDelay: Int = 0,

    @SerializedName("ReconnectInterval")
    @field:Positive(message = "ReconnectInterval must be a positive number")
    var reconnectInterval: Int = 0,

    @SerializedName("LocationName")
    @field:NotBlank(message = "LocationName cannot be empty")
    var locationName: String = "",

    @SerializedName("SplashTimeoutInSeconds")
    @field:Positive(message = "SplashTimeoutInSeconds must be a positive number")
    var splashTimeoutInSeconds: Int = 0,

    @SerializedName("PotPlayerPath")
    @field:NotBlank(message = "PotPlayerPath cannot be empty")
    var potPlayerPath: String = "",

    @SerializedName("UseHttpsConnection")
    @field:NotNull(message = "UseHttpsConnection cannot be null")
    var useHttpsConnection: Boolean = false
) : Cloneable {

    companion object {

        /**
         * Returns the parsed contents when configs.json exists and can be read, and otherwise a
         * fresh AppSettings(), so a first run gets defaults rather than an exception.
         */
        fun loadSettings(context: Context): AppSettings {
            val settingsFile = File(context.filesDir, "configs.json")
            if (settingsFile.exists()) {
                val gson = Gson()
                try {
                    val settingsJson = settingsFile.readText()
                    // Keys absent from the JSON keep whatever value the created instance already
                    // holds, which is the declared default when the no-argument constructor is
                    // used.
                    return gson.fromJson(settingsJson, AppSettings::class.java)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return AppSettings()
        }

        /**
         * Replaces the whole file on each call, and an IOException is printed and swallowed, so
         * the caller gets no signal that the write did not happen.
         */
        fun saveSettings(context: Context, appSettings: AppSettings) {
            val settingsFile = File(context.filesDir, "configs.json")
            val gson = GsonBuilder().setPrettyPrinting().create()
            val settingsJson = gson.toJson(appSettings)
            try {
                settingsFile.writeText(settingsJson)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }

    // Computed on every construction, including each Gson-created instance and clone; it needs
    // MawiOriginApp.appContext already set when an AppSettings is built.
    private val settingsFile: File = File(MawiOriginApp.appContext.filesDir, "configs.json")
    // Adds one message per failed check, in the order IP, port, location. An empty list means all
    // three passed, and the checks read this instance's own fields.
    fun validate(appSettings: AppSettings): List<String> {

        val results = mutableListOf<String>()
        if (gatewayIp.isBlank()) {
            results.add("IP address cannot be empty.")
        }

        // Валидация порта
        val minPortNumber = 0
        val maxPortNumber = 65535
        // Both bounds are inclusive, so 65535 passes and 65536 adds the message. The default 0
        // also passes here, even though the field's @Positive constraint would reject it.
        if (gatewayPort < minPortNumber || gatewayPort > maxPortNumber) {
            results.add("Port number should be in range $minPortNumber-$maxPortNumber.")
        }

        // Валидация локейшн нейма
        if (locationName.isBlank()) {
            // isBlank treats "   " the same as "", so either value adds this message.
            results.add("Specified Location Name is empty or consists from the only white space characters.")
        }

        return results
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): AppSettings {
        // Object.clone copies the fields without running a constructor, so the copy shares the
        // same String and File references, all of which are immutable.
        return super.clone() as AppSettings
    }
}
