/*
 * Installs a downloaded APK of this same app on a rooted device by handing the work to a root
 * shell script that runs in the background, so the install can replace the running app and then
 * start it again. installDownloadedApk first validates the archive against the installed package
 * and resolves the launcher component. It then writes the script into the cache dir, copies it
 * under /data/local/tmp through RootShellExecutor and starts it detached. The returned result only
 * says whether the script was started. The install outcome is written by the script to the primary
 * log, which it copies to the app's own update log before it exits.
 */
package com.dalbedex.android_tv.client.services.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.dalbedex.android_tv.data.machine_actions.RootCommandResult
import com.dalbedex.android_tv.data.machine_actions.RootShellExecutor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Needs a RootShellExecutor that can run commands as root; each shell line it builds quotes every
 * interpolated path or name with shellQuote.
 */
class RootSelfUpdateInstaller(
    private val context: Context,
    private val rootShellExecutor: RootShellExecutor
) {
    companion object {
        private const val TAG = "RootSelfUpdate"

        /**
         * Written only by the root script, which deletes it at start, so it holds the latest run;
         * the script copies it to the external log on each exit path.
         */
        private const val PRIMARY_UPDATE_LOG_FILE =
            "/data/local/tmp/mawi_self_update.log"

        private const val EXTERNAL_UPDATE_LOG_FILE_NAME =
            "self_update.log"

        private const val SELF_UPDATE_SCRIPT_NAME =
            "mawi_self_update.sh"

        /**
         * Equal to TMP_SCRIPT_PREFIX; the two paths differ only by the .apk or .sh extension added
         * after the shared session suffix.
         */
        private const val TMP_APK_PREFIX =
            "/data/local/tmp/mawi_self_update"

        private const val TMP_SCRIPT_PREFIX =
            "/data/local/tmp/mawi_self_update"

        /**
         * Caps each stdout or stderr excerpt that cleanForLog puts into logcat.
         */
        private const val MAX_LOG_LENGTH = 500
    }

    /**
     * Runs on Dispatchers.IO and returns Failed on a validation error, an unresolved launch
     * component, a failed script copy, a failed launch or any thrown Exception; otherwise it
     * returns Started, which means only that the background script was spawned, not that the
     * install succeeded.
     */
    suspend fun installDownloadedApk(apkFile: File): RootSelfUpdateResult {
        return withContext(Dispatchers.IO) {
            try {
                val packageName = context.packageName
                val packageManager = context.packageManager

                // Null means the APK passed every check; any other value is the message that
                // becomes the Failed reason.
                val validationError = validateApk(
                    apkFile = apkFile,
                    packageManager = packageManager,
                    expectedPackageName = packageName
                )

                if (validationError != null) {
                    Timber.tag(TAG).e(
                        "installDownloadedApk(): validation failed. " +
                                "apkPath=${apkFile.absolutePath}, " +
                                "reason=$validationError"
                    )

                    return@withContext RootSelfUpdateResult.Failed(
                        reason = validationError
                    )
                }

                // Resolved now, before the install, because the script needs the component to
                // start the app again after the new version is installed.
                val launchIntent =
                    packageManager.getLaunchIntentForPackage(packageName)

                // The short form is package plus class, such as com.example/.MainActivity, which
                // am start -n accepts directly.
                val launchComponent =
                    launchIntent?.component?.flattenToShortString()

                if (launchComponent.isNullOrBlank()) {
                    val reason =
                        "Launch component was not resolved for package=$packageName"

                    Timber.tag(TAG).e(
                        "installDownloadedApk(): $reason"
                    )

                    return@withContext RootSelfUpdateResult.Failed(
                        reason = reason
                    )
                }

                // One timestamp names both temporary files of this attempt, so suffix 12345 gives
                // /data/local/tmp/mawi_self_update-12345.apk and
                // /data/local/tmp/mawi_self_update-12345.sh.
                val sessionSuffix = System.currentTimeMillis()

                val temporaryApkPath =
                    "${TMP_APK_PREFIX}-$sessionSuffix.apk"

                val detachedScriptPath =
                    "${TMP_SCRIPT_PREFIX}-$sessionSuffix.sh"

                val externalUpdateLogPath =
                    resolveExternalUpdateLogPath()

                // Fixed name in the cache dir, overwritten on each call; only the copy at
                // detachedScriptPath is run, and the script deletes that copy itself.
                val localScriptFile =
                    File(context.cacheDir, SELF_UPDATE_SCRIPT_NAME)

                val scriptContent = buildSelfUpdateScript(
                    sourceApkPath = apkFile.absolutePath,
                    tempApkPath = temporaryApkPath,
                    detachedScriptPath = detachedScriptPath,
                    primaryLogPath = PRIMARY_UPDATE_LOG_FILE,
                    externalLogPath = externalUpdateLogPath,
                    packageName = packageName,
                    launchComponent = launchComponent
                )

                localScriptFile.writeText(scriptContent)

                // The second argument true limits read, write and execute to the owner; the root
                // cp in the next step reads the file from here.
                localScriptFile.setReadable(true, true)
                localScriptFile.setWritable(true, true)
                localScriptFile.setExecutable(true, true)

                Timber.tag(TAG).i(
                    "installDownloadedApk(): local self-update script prepared. " +
                            "sourceApk=${apkFile.absolutePath}, " +
                            "sourceApkSize=${apkFile.length()}, " +
                            "packageName=$packageName, " +
                            "launchComponent=$launchComponent, " +
                            "localScriptPath=${localScriptFile.absolutePath}, " +
                            "detachedScriptPath=$detachedScriptPath, " +
                            "tempApkPath=$temporaryApkPath, " +
                            "primaryLogPath=$PRIMARY_UPDATE_LOG_FILE, " +
                            "externalLogPath=$externalUpdateLogPath"
                )

                // One root call copies and marks the script executable; the && skips chmod when cp
                // fails, and the combined result decides whether to go on.
                val prepareScriptResult = rootShellExecutor.execute(
                    "cp ${shellQuote(localScriptFile.absolutePath)} " +
                            "${shellQuote(detachedScriptPath)} && " +
                            "chmod 755 ${shellQuote(detachedScriptPath)}"
                )

                Timber.tag(TAG).i(
                    "installDownloadedApk(): detached script preparation result. " +
                            "success=${prepareScriptResult.success}, " +
                            "strategy=${prepareScriptResult.strategy}, " +
                            "reason=${prepareScriptResult.failureReason}, " +
                            "exitCode=${prepareScriptResult.exitCode}, " +
                            "stdout=${cleanForLog(prepareScriptResult.stdout)}, " +
                            "stderr=${cleanForLog(prepareScriptResult.stderr)}"
                )

                // Nothing has been started at this point, so the installed app is untouched.
                if (!prepareScriptResult.success) {
                    return@withContext RootSelfUpdateResult.Failed(
                        reason = "Failed to prepare detached self-update script",
                        rootResult = prepareScriptResult
                    )
                }

                // Success here means only that the shell accepted the background job; the script's
                // own exit code is never seen by this method.
                val launchResult = launchDetachedScript(
                    detachedScriptPath = detachedScriptPath
                )

                Timber.tag(TAG).i(
                    "installDownloadedApk(): detached self-update script launch result. " +
                            "success=${launchResult.success}, " +
                            "strategy=${launchResult.strategy}, " +
                            "reason=${launchResult.failureReason}, " +
                            "exitCode=${launchResult.exitCode}, " +
                            "stdout=${cleanForLog(launchResult.stdout)}, " +
                            "stderr=${cleanForLog(launchResult.stderr)}"
                )

                if (!launchResult.success) {
                    return@withContext RootSelfUpdateResult.Failed(
                        reason = "Failed to launch detached self-update script",
                        rootResult = launchResult
                    )
                }

                // logPath is the primary log under /data/local/tmp, not the external copy.
                RootSelfUpdateResult.Started(
                    sourceApkPath = apkFile.absolutePath,
                    sourceApkSize = apkFile.length(),
                    scriptPath = detachedScriptPath,
                    tempApkPath = temporaryApkPath,
                    logPath = PRIMARY_UPDATE_LOG_FILE,
                    packageName = packageName,
                    launchComponent = launchComponent,
                    rootResult = launchResult
                )
            } catch (exception: Exception) {
                // Also catches exceptions from the helpers, such as getPackageInfo failing for a
                // missing package or writeText failing on the cache dir.
                Timber.tag(TAG).e(
                    exception,
                    "installDownloadedApk(): failed before detached self-update script start. " +
                            "apkPath=${apkFile.absolutePath}"
                )

                RootSelfUpdateResult.Failed(
                    reason = exception.message ?: "Unknown self-update error",
                    throwable = exception
                )
            }
        }
    }

    // Starts the script in the background with stdin, stdout and stderr detached.
    private suspend fun launchDetachedScript(
        detachedScriptPath: String
    ): RootCommandResult {
        // The redirects and trailing & let the call return once the job is spawned, without the
        // job holding the executor's input or output streams.
        return rootShellExecutor.execute(
            "sh ${shellQuote(detachedScriptPath)} </dev/null >/dev/null 2>&1 &"
        )
    }

    /**
     * Falls back to internal filesDir when getExternalFilesDir returns null; the result is that
     * directory plus self_update.log.
     */
    private fun resolveExternalUpdateLogPath(): String {
        val externalFilesDir =
            context.getExternalFilesDir(null) ?: context.filesDir

        return File(
            externalFilesDir,
            EXTERNAL_UPDATE_LOG_FILE_NAME
        ).absolutePath
    }

    /**
     * Runs the checks in order and returns the first failure message, or null if all pass: file
     * exists, is a regular file, is non-empty, has an .apk extension, parses as a package, matches
     * this app's package name and is not a downgrade.
     */
    private fun validateApk(
        apkFile: File,
        packageManager: PackageManager,
        expectedPackageName: String
    ): String? {
        if (!apkFile.exists()) {
            return "APK file does not exist: ${apkFile.absolutePath}"
        }

        if (!apkFile.isFile) {
            return "APK path is not a file: ${apkFile.absolutePath}"
        }

        if (apkFile.length() <= 0L) {
            return "APK file is empty: ${apkFile.absolutePath}"
        }

        if (!apkFile.extension.equals("apk", ignoreCase = true)) {
            return "Downloaded file is not an APK: ${apkFile.absolutePath}"
        }

        // getPackageArchiveInfo yields null when the file cannot be parsed as a package, which is
        // mapped to the invalid APK message.
        val packageArchiveInfo = getPackageArchiveInfoCompat(
            packageManager = packageManager,
            archiveFilePath = apkFile.absolutePath
        ) ?: return "Downloaded file is not a valid Android APK: ${apkFile.absolutePath}"

        if (packageArchiveInfo.packageName != expectedPackageName) {
            return "APK package mismatch. " +
                    "expected=$expectedPackageName, " +
                    "actual=${packageArchiveInfo.packageName}"
        }

        // Looks up this running app's own package, so the installed versionCode to compare against
        // comes from the current install.
        val installedPackageInfo = getInstalledPackageInfoCompat(
            packageManager = packageManager,
            packageName = expectedPackageName
        )

        val currentVersionCode = installedPackageInfo.versionCodeCompat()
        val apkVersionCode = packageArchiveInfo.versionCodeCompat()

        Timber.tag(TAG).i(
            "validateApk(): APK validated. " +
                    "packageName=${packageArchiveInfo.packageName}, " +
                    "currentVersionName=${installedPackageInfo.versionName}, " +
                    "currentVersionCode=$currentVersionCode, " +
                    "apkVersionName=${packageArchiveInfo.versionName}, " +
                    "apkVersionCode=$apkVersionCode, " +
                    "apkPath=${apkFile.absolutePath}, " +
                    "apkSize=${apkFile.length()}"
        )

        // Only a strictly lower code is rejected, so reinstalling the same version passes:
        // installed 42 with APK 42 returns null, while APK 41 fails.
        if (apkVersionCode < currentVersionCode) {
            return "APK versionCode is lower than installed versionCode. " +
                    "current=$currentVersionCode, apk=$apkVersionCode"
        }

        return null
    }

    /**
     * The script exits 1 if the source APK is missing, 2 if copying it fails, 3 if pm install
     * fails, 0 once the app is running again, and 4 if the install worked but no relaunch produced
     * a process. Each path copies the log for the app before it exits.
     */
    private fun buildSelfUpdateScript(
        sourceApkPath: String,
        tempApkPath: String,
        detachedScriptPath: String,
        primaryLogPath: String,
        externalLogPath: String,
        packageName: String,
        launchComponent: String
    ): String {
        // ${'$'} emits a literal dollar sign so shell variables survive Kotlin templating, and
        // trimIndent strips the shared indent so the shebang starts its line. The relaunch loop
        // runs at most three rounds after waits of 3, 7 and 15 seconds. Each round tries am start,
        // then monkey, and checks pidof 2 seconds after each. All output inside the braces is
        // appended to LOG.
        return """
        #!/system/bin/sh
        
        LOG=${shellQuote(primaryLogPath)}
        EXTERNAL_LOG=${shellQuote(externalLogPath)}
        SOURCE_APK=${shellQuote(sourceApkPath)}
        TMP_APK=${shellQuote(tempApkPath)}
        SCRIPT=${shellQuote(detachedScriptPath)}
        PKG=${shellQuote(packageName)}
        LAUNCH_COMPONENT=${shellQuote(launchComponent)}
        
        copy_log_for_app() {
            cp "${'$'}LOG" "${'$'}EXTERNAL_LOG" >/dev/null 2>&1 || true
        }
        
        rm -f "${'$'}LOG"
        
        {
            echo "========== MAWI self-update started =========="
            date
            echo "SOURCE_APK=${'$'}SOURCE_APK"
            echo "TMP_APK=${'$'}TMP_APK"
            echo "SCRIPT=${'$'}SCRIPT"
            echo "PKG=${'$'}PKG"
            echo "LAUNCH_COMPONENT=${'$'}LAUNCH_COMPONENT"
            echo "LOG=${'$'}LOG"
            echo "EXTERNAL_LOG=${'$'}EXTERNAL_LOG"
            
            sleep 2
            
            echo "Checking source APK..."
            ls -lh "${'$'}SOURCE_APK"
            SOURCE_CHECK_EXIT=${'$'}?
            echo "source APK check exit code: ${'$'}SOURCE_CHECK_EXIT"
            
            if [ "${'$'}SOURCE_CHECK_EXIT" -ne 0 ]; then
                echo "Source APK not found. Aborting update."
                rm -f "${'$'}SCRIPT"
                date
                echo "========== MAWI self-update failed =========="
                copy_log_for_app
                exit 1
            fi
            
            echo "Preparing temporary APK location..."
            mkdir -p /data/local/tmp
            rm -f "${'$'}TMP_APK"
            
            echo "Copying APK to temporary install path..."
            cp "${'$'}SOURCE_APK" "${'$'}TMP_APK"
            COPY_EXIT=${'$'}?
            echo "copy exit code: ${'$'}COPY_EXIT"
            
            if [ "${'$'}COPY_EXIT" -ne 0 ]; then
                echo "Failed to copy APK to temporary install path. Aborting update."
                rm -f "${'$'}TMP_APK"
                rm -f "${'$'}SCRIPT"
                date
                echo "========== MAWI self-update failed =========="
                copy_log_for_app
                exit 2
            fi
            
            chmod 644 "${'$'}TMP_APK"
            CHMOD_EXIT=${'$'}?
            echo "chmod temporary APK exit code: ${'$'}CHMOD_EXIT"
            
            echo "Temporary APK info:"
            ls -lh "${'$'}TMP_APK"
            
            echo "Installing APK with pm install -r -g..."
            pm install -r -g "${'$'}TMP_APK"
            INSTALL_EXIT=${'$'}?
            echo "pm install exit code: ${'$'}INSTALL_EXIT"
            
            if [ "${'$'}INSTALL_EXIT" -ne 0 ]; then
                echo "Install failed. Application relaunch skipped."
                rm -f "${'$'}TMP_APK"
                rm -f "${'$'}SCRIPT"
                date
                echo "========== MAWI self-update failed =========="
                copy_log_for_app
                exit 3
            fi
            
            echo "Install completed successfully"
            sync
            
            START_SUCCESS=0
            
            for WAIT_SECONDS in 3 7 15
            do
                echo "Waiting ${'$'}WAIT_SECONDS seconds before relaunch attempt..."
                sleep "${'$'}WAIT_SECONDS"
                
                echo "Starting application by component: ${'$'}LAUNCH_COMPONENT"
                am start -W -n "${'$'}LAUNCH_COMPONENT"
                START_EXIT=${'$'}?
                echo "am start exit code: ${'$'}START_EXIT"
                
                sleep 2
                
                APP_PID=${'$'}(pidof "${'$'}PKG" 2>/dev/null)
                echo "Application PID after component start: ${'$'}APP_PID"
                
                if [ -n "${'$'}APP_PID" ]; then
                    echo "Application is running after component start"
                    START_SUCCESS=1
                    break
                fi
                
                echo "Component start did not produce a running process. Trying monkey fallback..."
                monkey -p "${'$'}PKG" -c android.intent.category.LAUNCHER 1
                MONKEY_EXIT=${'$'}?
                echo "monkey exit code: ${'$'}MONKEY_EXIT"
                
                sleep 2
                
                APP_PID=${'$'}(pidof "${'$'}PKG" 2>/dev/null)
                echo "Application PID after monkey fallback: ${'$'}APP_PID"
                
                if [ -n "${'$'}APP_PID" ]; then
                    echo "Application is running after monkey fallback"
                    START_SUCCESS=1
                    break
                fi
            done
            
            echo "Installed package information:"
            dumpsys package "${'$'}PKG" | grep -E "versionCode|versionName" || true
            
            rm -f "${'$'}TMP_APK"
            rm -f "${'$'}SCRIPT"
            
            if [ "${'$'}START_SUCCESS" -eq 1 ]; then
                echo "Application relaunch completed successfully"
                date
                echo "========== MAWI self-update finished successfully =========="
                copy_log_for_app
                exit 0
            else
                echo "APK was installed, but application relaunch failed"
                date
                echo "========== MAWI self-update finished with relaunch failure =========="
                copy_log_for_app
                exit 4
            fi
        } >> "${'$'}LOG" 2>&1
    """.trimIndent()
    }

    /**
     * Uses the PackageInfoFlags overload on API 33 and later and the int-flag overload before it;
     * flags of 0 request only the basic fields, which include package name and version.
     */
    private fun getPackageArchiveInfoCompat(
        packageManager: PackageManager,
        archiveFilePath: String
    ): PackageInfo? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                archiveFilePath,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(
                archiveFilePath,
                0
            )
        }
    }

    /**
     * Throws if the package is not installed; installDownloadedApk's catch turns that into Failed.
     */
    private fun getInstalledPackageInfoCompat(
        packageManager: PackageManager,
        packageName: String
    ): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(
                packageName,
                0
            )
        }
    }

    /**
     * From API 28 the long code is used, which also carries the major version bits; before that
     * the int versionCode is widened to Long.
     */
    private fun PackageInfo.versionCodeCompat(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }
    }

    // Wraps the value in single quotes for sh, escaping embedded single quotes.
    private fun shellQuote(value: String): String {
        // Each quote closes the quoted run, adds a double-quoted quote and reopens it, so it's
        // becomes 'it'"'"'s'.
        return "'${value.replace("'", "'\"'\"'")}'"
    }

    /**
     * Newlines become spaces so each excerpt stays on one logcat line, then the text is trimmed
     * and cut to MAX_LOG_LENGTH characters.
     */
    private fun cleanForLog(value: String): String {
        return value
            .replace("\n", " ")
            .trim()
            .take(MAX_LOG_LENGTH)
    }
}
