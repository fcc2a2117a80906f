/*
 * Gathers shared desktop settings in one singleton: folder and file names, image sizes, gateway
 * and SignalR keys, performance-counter names, wait counts and durations, and message text. Most
 * members are const val, so their values are copied into each call site at compile time, and
 * changing one needs callers rebuilt. ExitCode1 and the WebService values are plain val and are
 * read through the object at run time.
 */
package com.dalbedex.android_tv.common.desktop

/**
 * Silences the inspection that reports public members that could be private, so every member here
 * stays public.
 */
@Suppress("MemberVisibilityCanBePrivate")
object DesktopConstants {
    // Constant for working with file system.
    const val APP_FILES_FOLDER: String = "tv-client"
    const val DEFAULT_APP_FOLDER: String = "SampleVendorApps"
    const val APP_PLAY_LIST_FILES_FOLDER: String = "playlist-data"

    const val NetworkComputerPath: String = "WinNT:"
    const val ProtocolType: Int = 0
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, a binary two megabytes, unlike the decimal
     * OneMegabyteInBytes below.
     */
    const val MaxContentLength: Int = 2 * 1024 * 1024
    const val Unauthorized: String = "Unauthorized"
    const val CONFIGS_FILE_NAME: String = "configs.json"
    const val DATA_FILE_NAME: String = "data.json"
    const val SchedulesFileName: String = "schedules.json"
    const val SynchDBFileName: String = "synch.json"
    const val AUTH_FILE_NAME: String = "auth.json"
    const val ALLOW_CERTIFICATION = "TUFXSTEyMzQ1NkFhMTIzNDU2ISE="

    const val DEFAULT_IMAGE_RESOLUTION_WIDTH: Int = 220
    const val DEFAULT_IMAGE_RESOLUTION_HEIGHT: Int = 140
    /**
     * Half of the default size in each direction, so 220x140 becomes 110x70 and keeps the same
     * 11:7 ratio.
     */
    const val LoweredImageResolutionWidth: Int = 110
    const val LoweredImageResolutionHeight: Int = 70


    // Constants for working with Gateway.
    const val GATEWAY_MESSAGE = "Gateway Message"
    /**
     * These four and GATEWAY_BASE_URL hold key names as strings, not an address, port or scheme
     * themselves.
     */
    const val GATEWAY_IP = "gateway_ip"
    const val GATEWAY_PORT = "gateway_port"
    const val GATEWAY_SCHEME = "gateway_scheme"
    const val SIGNALR_PROXY = "GatewayHub"
    const val SIGNALR_PATH = "signalr"
    const val GATEWAY_BASE_URL = "gateway_base_url"
    /**
     * This is decimal, 1,000,000, while BytesInKilobyte is 1024, so 1024 * 1024 = 1,048,576
     * differs from it by 48,576.
     */
    const val OneMegabyteInBytes: Int = 1000000

    const val UrlPrefix: String = "http://"
    const val UrlSecuredPrefix: String = "https://"

    const val BytesInKilobyte: Int = 1024
    const val CategoryNameRaw: String = "Memory"
    const val CategoryNameCpu: String = "Processor"
    const val InstanceNameCpu: String = "_Total"
    const val CounterNameRaw: String = "Available MBytes"
    const val CounterNameCpu: String = "% Processor Time"

    /**
     * As a zero-based index, 1 points at the second element of an argument list.
     */
    const val UserIdArgumentIndex: Int = 1

    /**
     * This is a plain val, not a const, so it compiles to a property read through a getter and
     * cannot be used where a compile-time constant is required, such as an annotation argument.
     */
    val ExitCode1 = 1

    const val NULL_INT_VALUE = -999999

    const val DefaultNotificationTimeoutInSeconds: Int = 5

    // Move constants
    const val FreezeThreadTime = 2000
    const val StartContentFreezingTime = 200
    const val WaitingForHandleTime = 100
    const val FreezeThreadTimeToRunRealVNC = 2000
    /**
     * This is ten times FreezeThreadTimeToRunRealVNC (20000 against 2000), while the VLC, Excel
     * and PowerPoint pairs differ far less.
     */
    const val FreezeBetweenStartingBigRealVNC = 20000
    const val FreezeThreadTimeToRunVLC = 2000
    const val FreezeBetweenStartingBigVLC = 2000
    const val FreezeVLCinStartupOption = 1500
    const val FreezeThreadTimeToRunExcel = 1000
    const val FreezeBetweenStartingBigExel = 1000
    const val FreezeThreadTimeToRunPowerPoint = 2000
    const val FreezeBetweenStartingBigPpt = 1300
    const val MaxLoopCountForFixHandle = 50
    const val MaxLoopCountForFixChromeProcess = 150

    //Gateway messages
    const val LOOKING_FOR_GATEWAY: String = "Looking for Gateway"
    const val SERVER_ERROR_CONNECTION = "The server connection could not be established. Please ensure that the correct IP address has been inputted and that the server is currently operational"
    val WebServiceUrl = "http://localhost:60665/"
    val WebServiceJsonEndpoint = "/JSON/"
    val WebServicePostRequest = "POST"
    val WebServiceRequestJsonContent = "application/json; charset=utf-8"

    const val DEFAULT_DURATION_IN_SECONDS = 60
    const val Milliseconds50 = 50
    const val Milliseconds1000 = 1000

    const val DEFAULT_SNAPSHOT_INTERVAL = 1
    const val DEFAULT_SPLASH_TIMEOUT_IN_SECONDS = 5
    const val MAWiServiceIsNotRunningMessage = "MAWi service is not running"
    const val DEFAULT_HAS_PROXY = false
    const val ReconnectionTimerInterval = 1000
    const val DefaultMinutes = 0
    const val DefaultSeconds = 0
    const val DefaultHour = 0
    const val DefaultCacheIntervalForDCT = 5
    const val MinCacheIntervalForDCT = 10
    const val DefaultDataStyle = 0

    const val ErrorWhileKillingSplash = "Error appeared while killing splash. Details: "

    // Error messages
    const val OPERATION_FAILED = "Operation Failed"
    const val CurrentBuildNumber = "CurrentBuildNumber"
    const val ErrorMessage = "Error"
    const val PLEASE_WAIT = "Please wait..."
    const val ConnectedToGateway = "Connected to Gateway!"
    const val MaxPowerPointFileSizeToPlayAsync: Int = 2 * 1000
    const val SchemaClassName = "Computer"

    //SignalR reconnect constants
    const val SignalRReconnectDelayInSeconds: Int = 13
    const val SignalRReconnectAttemptsNumber: Int = 42

}
