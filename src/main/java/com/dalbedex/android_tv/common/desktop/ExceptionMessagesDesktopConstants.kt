/*
 * Keeps exception and log message templates as compile-time string constants in a singleton.
 * Templates containing numbered markers such as {0} need a formatter that substitutes by index.
 * The rest are complete text or prefixes for appended text. Because each is a const val, its text
 * is inlined into callers when they are compiled.
 */
package com.dalbedex.android_tv.common.desktop

object ExceptionMessagesDesktopConstants {
    const val CannotClose = "Cannot close {0}"
    const val ProblemsWithConnectingToServer = "Problems with connecting to server. Details: {0}"
    const val SomethingWentWrong = "Something went wrong: {0}"
    const val INTERNAL_SERVER_ERROR_OCCURED = "Internal server error occured. Details: {0}"
    const val MISSING_TOKEN = "Missing token"
    const val LOCATION_NAME_IS_WHITE_SPACE = "Specified Location Name is empty or consists from the only white space characters."
    const val CanNotStartRequestWhileOtherPlaylistRunning = "Can't start your request while other playlist is running"
    /**
     * This ends in ": " with no marker, so any detail is concatenated after it, and
     * StartSchedulerCommandPackage works the same way.
     */
    const val PlayerHandlingCommandPackage = "PlayerHandlingCommandPackage: "
    const val StartSchedulerCommandPackage = "StartSchedulerCommandPackage: "
    const val GCHandleTargetCouldNotBeCastAsListIntPtr = "GCHandle Target could not be cast as List<IntPtr>"
    const val RequestContentLengthIsOverflowed = "Request content is too large.Please, decrease the resolution or disconnect some screens"
    const val SomeFieldsOfSettingBoxAreNotValid = "Some fields are not valid: {0}"
    const val PlaylistAccessViolation = "Playlist access violation"
    const val MonitorNameIsNotPresentInMonitorsInfo = "'{0}' is not present in MonitorsInfo"
    const val StartingSingleAppSchedulerWithMoreThanOneApp = "Starting SingleApp scheduler with more than one app"
    const val UnknownPlaylistHandlingType = "Unknown playlist handling type"
    const val UnknownPlaylistChangesType = "Unknown playlist changes type"
    /**
     * Its markers are {1}, {2} and {3}, with no {0}, so the caller's argument positions must line
     * up with those indexes, with the launcher path in position 1.
     */
    const val StartProcessErrorOccured = "Error occured in method StartProcess. Launcher path: {1}. Parameters: {2}. Error message: {3}"
    const val UnableRetrieveTheKnownFolderPath = "Unable to retrieve the known folder path. It may not be available on this system."
    /**
     * This and the next two share the "StartProcessAsCurrentUser: " prefix, which names the step
     * that failed within that routine.
     */
    const val GetSessionUserTokenFailed = "StartProcessAsCurrentUser: GetSessionUserToken failed."
    const val CreateEnvironmentBlockFailed = "StartProcessAsCurrentUser: CreateEnvironmentBlock failed."
    /**
     * There is no marker: the text ends in "Error Code -" and the code number is appended after
     * the hyphen.
     */
    const val CreateProcessAsUserFailed = "StartProcessAsCurrentUser: CreateProcessAsUser failed. Error Code -"
    const val UnauthorizedAccessWhileFetchingFileFromServer = "Unauthorized access while fetching file from server"
    const val ScreenNameIsRequired = "Screen name is required"
    const val PluggedMonitorsHasChanged = "Plugged monitors has changed. Press Ok to refresh."
    const val ScreenNotFound = "Screen {0} was not found!"
    const val ConfigFileWasNotFound: String = "Config file was not found"
    const val PathToFileWithRegistryValuesNull = "Path to the file with registry values equals null."
    const val InternalServerErrorWhileSendingMachineTitleNotification = "Internal server error while sending machine title notification"
    const val UnauthorizedAccessWhileSendingMachineTitleNotification = "Unauthorized access while sending machine title notification"
    const val InternalServerErrorWhileSendingNotificationPackage = "Internal server error while sending notification package"
    const val UnauthorizedAccessWhileSendingNotificationPackage = "Unauthorized access while sending notification package"
    /**
     * This and the next line each have one {0} marker for the package name, while the notification
     * and local-data variants spell the name out.
     */
    const val InternalServerErrorWhileSendingPackage = "Internal server error while sending {0} package"
    const val UnauthorizedAccessWhileSendingPackage = "Unauthorized access while sending {0} package"
    const val InternalServerErrorWhileSendingLocalDataPackage = "Internal server error while sending local data package"
    const val UnauthorizedAccessWhileSendingLocalDataPackage = "Unauthorized access while sending local data package"
    const val UnauthorizedAccessExceptionWhileBuildingSignalRConnection = "Unauthorized access exception while building SignalR connection"
    /**
     * This takes a single {0} for the screen id, the same one-argument pattern as ScreenNotFound.
     */
    const val ScreenIDNotExist = "screenID {0} does not exist"
}
