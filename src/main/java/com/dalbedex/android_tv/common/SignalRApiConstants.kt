/*
 * Collects the string names used for real-time messages as compile-time constants, so that callers
 * share one spelling instead of repeating literals. Only the string values leave the app. The
 * Kotlin names are labels only, and in several places they differ from their values. Renaming a
 * constant therefore changes nothing that is sent, while editing a value breaks the match with the
 * peer's name. The blocks group names by area: client lifecycle, ADB device handling, playlist and
 * schedule, input control, screen and data requests, and group registration.
 */
package com.dalbedex.android_tv.common

object SignalRApiConstants {

    /**
     * Values are PascalCase method-style names; keep each one's spelling exactly as it is when
     * editing, because the string itself is what gets matched.
     */
    const val CONNECTION_ALIVE = "ConnectionAlive"
    const val SHOW_IMAGE_IN_SNAPSHOT = "ShowImageInSnapshot"
    const val START_PRESET_PACKAGE_CREATION = "StartPresetPackageCreation"
    const val REFRESH_PRESET = "RefreshPreset"
    const val UPDATE_TOKEN = "UpdateToken"
    const val CHECK_IF_CLIENT_IS_RUNNING_AS_ADMIN = "CheckIfClientIsRunningAsAdmin"
    const val READ_SERVER_MESSAGE = "ReadServerMessage"
    const val CONNECT_TO_DESKTOP_FOR_REMOTE_CONTROL = "ConnectToDesktopForRemoteControl"
    const val ROTATE_SCREEN_ASYNC = "RotateScreenAsync"
    const val CALIBRATE_WALL = "CalibrateWall"
    const val RECOGNIZE_WALLS_APPLICATION = "RecognizeWallsApplication"
    const val CLEAN_MONITOR = "CleanMonitor"
    const val CLEAN_MONITORS = "CleanMonitors"
    const val RESET = "Reset"
    const val TURN_ON_SCREENS_IDENTIFICATION = "TurnOnScreensIdentification"
    const val TURN_OFF_SCREENS_IDENTIFICATION = "TurnOffScreensIdentification"
    const val CHECK_IF_CLIENT_IS_ABLE_FOR_USAGE = "CheckIfClientIsAbleForUsage"
    const val UPDATE_CLIENT = "UpdateClient"
    const val RESTART = "Restart"
    /**
     * The value capitalizes the D in ShutDown, unlike the constant's name; copy the value exactly
     * as it stands.
     */
    const val SHUTDOWN = "ShutDown"
    const val RESTART_WITH_ADMIN_RIGHTS = "RestartWithAdminRights"
    const val RELOGIN_DESKTOP = "ReloginDesktop"
    const val SET_MACHINE_SCHEDULE = "SetMachineSchedule"
    const val RELAUNCH_MAWI_CLIENT = "RelaunchMawiClient"
    const val STOP_ALL_CONTENT = "StopAllContent"
    const val STOP_CONTENT = "StopContent"
    const val FETCH_LOCAL_DATA = "FetchLocalData"
    const val GENERATE_OSBASE_LICENSE_FILE = "GenerateOSBaseLicenseFile"
    const val DOWNLOAD_OSBASE_LICENSE_FILE = "DownloadOSBaseLicenseFile"
    const val ACTIVATE_LICENSE_FILE = "ActivateLicenseFile"
    const val GET_CLIENT_VERSION = "GetClientVersion"
    const val CHECK_TOKEN_AFTER_IMPORT_NEW_BACKUP = "CheckTokenAfterImportNewBackup"
    const val CHANGE_ANDROID_MODE_ASYNC = "ChangeAndroidModeAsync"
    const val CHECK_ANDROID_CONNECTION = "CheckAndroidConnection"
    const val RENAME_LOCATION_ASYNC = "RenameLocationAsync"
    /**
     * This Adb-prefixed name sits outside the ADB block below; where it sits in the file has no
     * effect on its value.
     */
    const val ADB_RESTART_SPACEDESK = "AdbRestartSpacedesk"

    // Client actions
    const val ON_CLIENT = "OnClient"
    const val OFF_CLIENT = "OffClient"

    // ADB
    const val ADB_ENABLE_WIRELESS_ACCESS = "AdbEnableWirelessAccess"
    const val ADB_RECONNECT_DEVICE = "AdbReconnectDevice"
    const val ADB_DISCONNECT_DEVICE = "AdbDisconnectDevice"
    const val ADB_REBOOT_DEVICE = "AdbRebootDevice"
    const val ADB_REMOVE_DEVICE_KEYS_DUPLICATES = "AdbRemoveDeviceKeysDuplicates"
    const val ADB_GET_CLIENT_INFO = "AdbGetClientInfo"
    /**
     * Every member of this block carries the Adb prefix in both its name and its value, unlike
     * most other blocks.
     */
    const val ADB_GET_CONNECTED_DEVICES = "AdbGetConnectedDevices"
    const val ADB_CHECK_DEVICE_AVAILABLE = "AdbCheckDeviceAvailable"
    const val ADB_UPDATE_SPACEDESK_CONFIGURATION_FOR_ALL_DEVICES = "AdbUpdateSpacedeskConfigurationForAllDevices"
    const val ADB_UPDATE_MULTIPLE_SPACEDESK_CONFIGURATION = "AdbUpdateMultipleSpacedeskConfiguration"
    const val ADB_UPDATE_SPACEDESK_CONFIGURATION = "AdbUpdateSpacedeskConfiguration"
    const val ADB_UPDATE_DEFAULT_SPACEDESK_CONFIGURATION = "AdbUpdateDefaultSpacedeskConfiguration"
    const val ADB_UPLOAD_SPACEDESK_FILE = "AdbUploadSpacedeskFile"
    const val ADB_GET_LOCAL_IP_ADDRESS = "AdbGetLocalIpAddress"
    const val ADB_CONNECT_DEVICE = "AdbConnectDevice"
    const val ADB_START_SPACEDESK = "AdbStartSpacedesk"
    const val ADB_STOP_SPACEDESK = "AdbStopSpacedesk"
    const val ADB_GET_SPACEDESK_STATUS = "AdbGetSpacedeskStatus"
    const val ADB_UPDATE_SPACEDESK = "AdbUpdateSpacedesk"
    const val ADB_GET_SPACEDESK_CONFIGURATION = "AdbGetSpacedeskConfiguration"

    // Playlist
    const val HANDLE_PLAYLIST = "HandlePlaylist"
    const val HANDLE_TIMER = "HandleTimer"
    const val GET_SCHEDULE = "GetSchedule"
    /**
     * The value starts with Fetch, not Get, so searching for the value by the constant's name will
     * not find it.
     */
    const val GET_SCHEDULE_DATA = "FetchScheduleData"

    // Control
    const val SET_CLICK_EVENT = "ClickDesktop"
    const val SET_CURSOR_POSITION = "SetCursorPosition"
    /**
     * The click and scroll constants are named SET_..._EVENT, but their values are ClickDesktop,
     * ScrollDesktop and ScrollDesktopHorizontal.
     */
    const val SET_SCROLL_EVENT = "ScrollDesktop"
    const val SET_SCROLL_EVENT_HORIZONTAL = "ScrollDesktopHorizontal"
    /**
     * The _INVOKE suffix appears only in the Kotlin names; neither this value nor the next one
     * ends in Invoke.
     */
    const val REMOTE_CONTROL_STREAMING_INVOKE = "RemoteControlStreaming"
    const val SEND_REMOTE_CONTROL_SCALING_INVOKE = "SendRemoteControlScaling"

    /**
     * These ungrouped names cover data fetches, screen and snapshot settings and change
     * notifications; GET_MACHINE_DATA below again maps a Get name to a Fetch value.
     */
    const val GET_DATA = "GetData"
    const val GET_MACHINE_DATA = "FetchMachineData"
    const val SET_REFRESH_RATE = "SetRefreshRate"
    const val APPLY_MONITOR_ADJUSTMENT = "ApplyMonitorAdjustment"
    const val APPLY_PRESET_ON_MACHINE = "ApplyPresetOnMachine"
    const val CHANGE_SCREEN = "ChangeScreen"
    const val SET_TEMPORARY_SNAPSHOT_INTERVAL = "SetTemporarySnapshotInterval"
    const val RESET_SCREENS_IMAGE_RESOLUTION = "ResetScreensImageResolution"
    const val CHANGE_SCREEN_IMAGE_RESOLUTION = "ChangeScreenImageResolution"
    const val GET_SNAPSHOT_IMMEDIATELY = "GetSnapshotImmediately"
    const val DOWNLOAD_LOGS = "DownloadLogs"
    const val CATEGORY_CHANGED = "CategoryChanged"
    const val ZOOM_CHANGED = "ZoomChanged"
    const val PLAYLIST_CHANGED = "PlaylistChanged"
    const val DISABLE_IDENTIFY_SCREENS = "DisableIdentifyScreens"
    const val ENABLE_IDENTIFY_SCREENS = "EnableIdentifyScreens"
    const val SCHEDULE_UPDATED = "ScheduleUpdated"
    const val DOWNLOAD_FROM_SERVER = "DownloadFromServer"

    /**
     * Three of these values end in AndroidGroup; CONNECT_ANDROID_DEVICE is the only one in this
     * block without that suffix.
     */
    const val REGISTER_TO_ANDROID_GROUP = "RegisterToAndroidGroup"
    const val TEMPORARY_REGISTER_TO_ANDROID_GROUP = "TemporaryRegisterToAndroidGroup"
    const val RECONNECT_TO_ANDROID_GROUP = "ReconnectToAndroidGroup"
    const val CONNECT_ANDROID_DEVICE = "ConnectAndroidDevice"
}
