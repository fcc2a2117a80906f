/*
 * Provides report error texts as properties of a companion object, most of them templates with a
 * {0} marker for error detail. They are plain val rather than const, so each is a field set when
 * the class is initialised. From Java, each is read through a getter on
 * ReportErrorMessages.Companion.
 */
package com.dalbedex.android_tv.common.desktop

class ReportErrorMessages {
    companion object {
        val FORWARD_OPERATION = "Forward operation error {0}"
        val BACKWARD_OPERATION = "Backward operation error {0}"
        val REFRESH_ATTEMPT_FAILED = "Refresh attempt failed: {0}"
        val PLAYLIST_START_FAILED = "Playlist start failed {0}"
        /**
         * This and the next three have no marker and are complete as written.
         */
        val MONITOR_HANDLER_IS_NULL = "Monitor Handler is null"
        val UNKNOWN_ERROR = "Unknown Error occured while starting process"
        val NO_LAUNCHER_FOUND_ON_SPECIFIED_PATH = "No launcher found on specified path"
        val UNABLE_CONNECT_TO_REMOTE_SERVER = "Unable to connect to remote server. Probably connection refused"
        /**
         * This matches INTERNAL_SERVER_ERROR_OCCURED in ExceptionMessagesDesktopConstants except
         * for the separator, ": {0}" here against ". Details: {0}" there.
         */
        val INTERNAL_SERVER_ERROR_OCCURED = "Internal server error occured: {0}"
        val INITIALIZATION = "Initialization Error: {0}"
        val UPDATING_PLAYLIST = "Error while updating playlist: {0}"
        val STARTING_PLAYLIST = "Error while starting playlist: {0}"
        val STARTING_SINGLE_APP_PLAYLIST = "Error while starting single app playlist: {0}"
        val CANNOT_INITIALIZE_SCHEDULER = "Cannot initialize scheduler: {0}"
        val REMOVING_APP_FROM_ONGOING_PLAYLIST = "An error occured while removing app from ongoing playlist: {0}"
        val ADDING_APP_TO_ONGOING_PLAYLIST = "An error occured while adding app to ongoing playlist: {0}"
        /**
         * This one and the two after it carry no marker.
         */
        val NOT_AUTOMATIC_SCHEDULER_MUST_HAVE_AT_LEAST_ONE_RUNNING_APP = "Not automatic scheduler must have at least one running app"
        val ATTEMPT_DELETE_APP_ON_SCREEN = "Attempt to delete app on screen! The app will be removed after it ends work"
        val UNABLE_TO_CONNECT_TO_DATABASE_ENGINE = "Unable to connect to the database. Make sure you have permission to your database engine. Contact your system administrator."
        /**
         * {0} appears twice, so one argument fills both places: formatting with "Excel" gives
         * "Change path to the Excel or make sure Excel is installed".
         */
        val APPLICATION_DOES_NOT_EXIST_ON_PATHS = "Could not find application on paths specified. Change path to the {0} or make sure {0} is installed on the path specified."
        /**
         * From here to the end, every template follows "An error occured while ..." and ends in ":
         * {0}".
         */
        val GETTING_DRIVER_ON_MACHINE = "An error occured while getting driver name: {0}"
        val GETTING_CURRENT_PRESET = "An error occured while getting current preset: {0}"
        val REFRESHING_CURRENT_PRESET = "An error occured while refreshing preset: {0}"
        val APPLYING_CURRENT_PRESET = "An error occured while applying preset: {0}"
        val ADJUSTING_MONITOR = "An error occured while adjusting monitor: {0}"
        val WALL_CALIBRATION = "An error occured while wall calibration: {0}"
        val TURNING_ON_IDENTIFY_SCREENS = "An error occured while enabling identify screens: {0}"
        val TURNING_OFF_IDENTIFY_SCREENS = "An error occured while disabling identify screens: {0}"
        val RESTARTING_DESKTOP_CLIENT = "An error occured while restarting desktop client: {0}"
        val CHECKING_DESKTOP_CLIENT_RIGHTS = "An error occured while checking desktop client rights: {0}"
        val CHECKING_DESKTOP_CLIENT_READY_TO_USAGE = "An error occured while checking desktop client is ready to usage: {0}"
        val RESETTING_MONITORS = "An error occured while resetting monitors: {0}"
    }
}
