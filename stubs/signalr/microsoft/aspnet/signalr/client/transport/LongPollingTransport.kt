// Stand-in for the ASP.NET SignalR Java client; talks to the stand-in server (stubs/server) over its HTTP long polling.
package microsoft.aspnet.signalr.client.transport

import java.util.concurrent.TimeUnit
import microsoft.aspnet.signalr.client.LogLevel
import microsoft.aspnet.signalr.client.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One exchange method, unlike the library's transport with negotiate, start, send and abort.
 */
interface ClientTransport {
    /** One HTTP exchange: a GET when body is null, else a POST of the JSON body. Returns the status and the answer's text. */
    fun exchange(url: String, body: String?): Pair<Int, String>
}

class LongPollingTransport(private val logger: Logger) : ClientTransport {
    // The server holds a poll up to about 15 s, so reads wait longer than that.
    private val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    override fun exchange(url: String, body: String?): Pair<Int, String> {
        logger.log("${if (body == null) "GET" else "POST"} ${url.substringBefore('?')}", LogLevel.Verbose)
        val request = Request.Builder().url(url)
            .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }
            .build()
        return client.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
    }
}
