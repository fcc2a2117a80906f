/*
 * Keeps a local JSON copy of the machine's synchronisation package, stored through the inherited
 * readInstance and writeInstance under synch.json, and hands out its active schedules and monitor
 * profiles. synchWithServer pulls a fresh package from ServerInteractionProvider and stores it. It
 * then gathers File and Mixed playlist items from every active schedule, downloads those whose
 * files are not yet in the playlist data directory, and rewrites the schedules repository.
 * deleteAllPlaylistData removes the plain files from that same directory. Both getters return
 * null, not an empty list, when no stored file exists or the read yields null.
 */
package com.dalbedex.android_tv.client.services

import android.util.Log
import com.dalbedex.android_tv.JSONActions
import com.dalbedex.android_tv.client.enumerations.PlaylistItemType
import com.dalbedex.android_tv.client.models.Monitor
import com.dalbedex.android_tv.client.models.PlaylistItem
import com.dalbedex.android_tv.client.models.Schedule
import com.dalbedex.android_tv.client.saLogic.dataManagment.UnitOfWork
import com.dalbedex.android_tv.client.saLogic.util.DirectoryHelper
import com.dalbedex.android_tv.client.viewModels.machineViewModel.MachineSynchPackage
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.nio.file.Paths
import java.util.stream.Collectors

object SynchService : JSONActions<MachineSynchPackage>(MachineSynchPackage::class.java) {
    private val logger: Logger = LoggerFactory.getLogger(SynchService::class.java)

    /**
     * Supplies the stored file's name to the JSONActions base, which the read, write and
     * fileExists calls work on.
     */
    override fun getConfigFilename(): String {
        return "synch.json"
    }

    // region Singleton

    private val self = this

    /**
     * Returns the object itself, so calls through getInstance are the same as calls on
     * SynchService directly.
     */
    fun getInstance(): SynchService {
        return self
    }

    // endregion

    // region Public methods

    fun getSynchronizedSchedules(): MutableList<Schedule>? {
        val instance = getInstance();
        var schedules: MutableList<Schedule>? = null;

        // Checks for the stored config file; with no file, null is
        // returned rather than an empty list.
        if (fileExists()) {
            val synchData = instance.readInstance();

            if (synchData != null) {
                schedules = synchData.getActiveSchedules();
            }
        }

        return schedules;
    }

    /**
     * Works like the schedules lookup, but returns the package's monitor profiles.
     */
    fun getSynchronizedScreens(): MutableList<Monitor>? {
        val instance = getInstance();
        var screenProfiles: MutableList<Monitor>? = null;

        if (fileExists()) {
            val synchData = instance.readInstance();

            if (synchData != null) {
                screenProfiles = synchData.getMonitorProfiles();
            }
        }

        return screenProfiles;
    }

    fun synchWithServer()  {
        // When the server yields null, nothing is stored, no files are fetched and only an error
        // is logged.
        val synchData =  ServerInteractionProvider.synchMachineWithServer();

        if (synchData != null) {
            val instance = getInstance();
            // The package is written before any download starts, so the stored copy is updated
            // even if later downloads fail.
            instance.writeInstance(synchData);

            val schedules =  synchData.getActiveSchedules();

            val fileItems = ArrayList<PlaylistItem>()
            for (s in schedules) {
                val items =  s.getPlaylist().getPlaylistItems()

                // Item types are compared with enum ordinals, so the stored type is an integer
                // index; reordering PlaylistItemType would change which items match.
                val c = items.stream()
                    .filter { z ->
                        z.getPlaylistItemType() == PlaylistItemType.File.ordinal
                                || z.getPlaylistItemType() == PlaylistItemType.Mixed.ordinal
                    }
                    .collect(Collectors.toList())
                fileItems.addAll(c)
            }

            synchFiles(fileItems);

            UnitOfWork().schedulesRepository.reWriteAll(schedules);
        } else {
            Log.e("Error SynchService in synchWithServer", "synchData is null");
        }
    }

    fun synchFiles(items: List<PlaylistItem>) {
        val playlistDataFilesPath = DirectoryHelper.getPlaylistDataFilesPath();
        DirectoryHelper.ensurePath(playlistDataFilesPath);

        val filesToFetch = ArrayList<PlaylistItem>();

        // Keeps only File or Mixed items that carry either a single file or a file list; items
        // with neither are ignored.
        val fileAndMixedItems = items.stream()
            .filter { z: PlaylistItem ->
                (((z.getPlaylistItemType() == PlaylistItemType.File.ordinal) || (z.getPlaylistItemType() == PlaylistItemType.Mixed.ordinal)) && ((z.getFile() != null) || (z.getFiles() != null)));
            }
            .collect(Collectors.toList());

        for (item in fileAndMixedItems) {
            // Check if files exist.
            if (item.getFile() != null) {
                // A single-file item is queued only when directory plus file name is absent on
                // disk and no queued item has the same file id. For example, two missing items
                // with file id 7 queue just the first.
                val filePath: String = Paths.get(playlistDataFilesPath, item.getFile()!!.getFileName()).toString();
                val fileExists: Boolean = File(filePath).exists();

                var notContainsItem = true;

                for (x in filesToFetch) {
                    if (x.getFileId() == item.getFileId()) {
                        notContainsItem = false;
                        break;
                    }
                }

                if (notContainsItem && !fileExists) {
                    filesToFetch.add(item);
                }
            } else {
                val itemFiles = item.getFiles();
                if (itemFiles != null) {
                    for (file in itemFiles) {
                        if (file.getFileName() != null) {
                            // Files with a null name are skipped. The whole item, not the single
                            // file, is queued when this file is missing and no queued item's file
                            // id equals this file's id.
                            val filePath: String = Paths.get(playlistDataFilesPath, file.getFileName()).toString();
                            val fileExists: Boolean = File(filePath).exists();

                            var notContainsItem = true;

                            for (x in filesToFetch) {
                                if (x.getFileId() == file.getId()) {
                                    notContainsItem = false;
                                    break;
                                }
                            }

                            if (notContainsItem && !fileExists) {
                                filesToFetch.add(item);
                            }
                        }
                    }
                }
            }
        }

        try {
            // Downloads run concurrently through parallelStream, and each outcome arrives through
            // the callback. An exception thrown inside the stream is caught below and logged
            // instead of reaching the caller.
            filesToFetch.parallelStream().forEach { item ->
                ServerInteractionProvider.fetchFileFromServer(
                    item
                ) { isSuccessful ->
                    if (isSuccessful) {
                        logger.info("Success", "The file has been downloaded");
                    } else {
                        logger.error("Error", "Failed to download file");
                    }
                }
            };
        } catch (ex: Exception) {
            Log.e("Error while fetching files from server", ex.getLocalizedMessage());
        }
    }
    fun deleteAllPlaylistData() {
        val playlistDataDirectory = DirectoryHelper.getPlaylistDataFilesPath();

        try {
            // If the directory does not exist, listFiles returns null and the loop throws; the
            // catch below logs that.
            val files = File(playlistDataDirectory).listFiles();

            for (file in files) {
                // Only plain files are deleted; subdirectories stay, and the result of delete is
                // ignored.
                if (file.isFile()) {
                    file.delete();
                }
            }
        } catch (ex: Exception) {
            Log.e("Error while getting playlist data", ex.getLocalizedMessage());
        }
    }

    // endregion
}
