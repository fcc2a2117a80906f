package com.dalbedex.android_tv.di

import android.content.Context
import android.content.SharedPreferences
import com.dalbedex.android_tv.domain.network.AuthService
import com.dalbedex.android_tv.domain.network.ClientService
import com.dalbedex.android_tv.domain.network.DeviceService
import com.dalbedex.android_tv.domain.network.SnapshotService
import com.dalbedex.android_tv.domain.provider.IPlayListContentProvider
import com.dalbedex.android_tv.domain.provider.PlayListContentProvider
import com.dalbedex.android_tv.domain.repository.AppUserFlow
import com.dalbedex.android_tv.domain.repository.AuthRepository
import com.dalbedex.android_tv.domain.repository.IAppUserFlow
import com.dalbedex.android_tv.domain.repository.IAuthRepository
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

val repositoryModule = module {
    single<IAppUserFlow> { AppUserFlow(get<SharedPreferences>()) }
    single<IAuthRepository> { AuthRepository(get<AuthService>()) }
    single<IPlayListContentProvider> { PlayListContentProvider }
    single<OkHttpClient> { createOkHttpClient(get()) }
    single<Retrofit> { createRetrofit(get()) }
    single<AuthService> { get<Retrofit>().create(AuthService::class.java) }
    single<ClientService> { get<Retrofit>().create(ClientService::class.java) }
    single<DeviceService> { get<Retrofit>().create(DeviceService::class.java) }
    single<SnapshotService> { get<Retrofit>().create(SnapshotService::class.java) }
}

fun createOkHttpClient(context: Context): OkHttpClient {
    // Redirects every request to the scheme, host and port saved in preferences, if a url is set
    val interceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            val configs = ConnectionConfigsHelper.get(context)
            // Only an empty url leaves the request untouched. The url value itself is never used
            // for routing, only scheme, ip and port.
            val newUrl: HttpUrl = if (configs.url.isEmpty()) {
                request.url
            } else {
                // The path and query are kept; only scheme, host and port change. The scheme must
                // be http or https, and ip must be a valid host. A stored port that is no port
                // ("-1" for an address without one, or empty) gives the scheme's default port.
                request.url.newBuilder()
                    .scheme(configs.scheme)
                    .host(configs.ip)
                    .port(port = configs.port.toIntOrNull()?.takeIf { it in 1..65535 } ?: HttpUrl.defaultPort(configs.scheme))
                    .build()
            }

            val updatedRequest = request.newBuilder().url(newUrl).build()
            return chain.proceed(updatedRequest)
        }
    }
    // The call timeout bounds the whole call, including the interceptor, so one request can
    // outlast the one-minute read and write limits.
    return OkHttpClient.Builder()
        .addInterceptor(interceptor)
        .readTimeout(1, TimeUnit.MINUTES)
        .writeTimeout(1, TimeUnit.MINUTES)
        .callTimeout(5, TimeUnit.MINUTES)
        .build()
}

/**
 * Requests go to this host only while no url is saved in preferences.
 */
fun createRetrofit(okHttpClient: OkHttpClient): Retrofit = Retrofit.Builder()
    .baseUrl("http://default.com/")
    .client(okHttpClient)
    .addConverterFactory(GsonConverterFactory.create())
    .build()
