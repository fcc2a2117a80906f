/*
 * Declares the Koin module that wires the client's services, presenters and view models.
 * Definitions are resolved lazily on first request, so their order in the block does not matter:
 * SignalRService can depend on MachineActionsPlanner even though it is declared further down.
 * single definitions are shared for the container's lifetime, factory ones are rebuilt on every
 * injection, and viewModel ones are scoped to the Android ViewModel owner.
 */
package com.dalbedex.android_tv.di

import android.content.Context
import android.content.SharedPreferences
import com.dalbedex.android_tv.client.services.ConnectivityObserver
import com.dalbedex.android_tv.client.services.FileLoader
import com.dalbedex.android_tv.client.services.NetworkConnectivityObserver
import com.dalbedex.android_tv.client.services.singletones.SignalRService
import com.dalbedex.android_tv.client.services.singletones.connectionManager.ConnectionManager
import com.dalbedex.android_tv.client.services.singletones.connectionManager.SignalRConnectionManager
import com.dalbedex.android_tv.client.services.singletones.connectionManager.SignalRLogger
import com.dalbedex.android_tv.client.services.timerDispatcher.DefaultTimerEventDispatcher
import com.dalbedex.android_tv.client.services.timerDispatcher.TimerEventDispatcher
import com.dalbedex.android_tv.data.machine_actions.MachineActionsPlanner
import com.dalbedex.android_tv.data.playlistDownload.progress.ProgressReporter
import com.dalbedex.android_tv.domain.repository.IAppUserFlow
import com.dalbedex.android_tv.domain.repository.IAuthRepository
import com.dalbedex.android_tv.presentation.origin.OriginContract
import com.dalbedex.android_tv.presentation.origin.OriginPresenter
import com.dalbedex.android_tv.presentation.pages.configuration.ConfigurationViewModel
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationViewModel
import com.dalbedex.android_tv.presentation.pages.pairing.PairingContract
import com.dalbedex.android_tv.presentation.pages.pairing.PairingPresenter
import com.dalbedex.android_tv.presentation.pages.wait.WaitingViewModel
import microsoft.aspnet.signalr.client.Logger
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {

    // This is a factory, but getSharedPreferences with the same name returns the same underlying
    // preferences, so all consumers see one store.
    factory<SharedPreferences> {
        androidContext().getSharedPreferences(
            "AppPref", Context.MODE_PRIVATE
        )
    }
    factory<Logger> { SignalRLogger() }
    single<ConnectionManager> { SignalRConnectionManager(get()) }
    single<ConnectivityObserver> { NetworkConnectivityObserver(get()) }
    single<TimerEventDispatcher> {  DefaultTimerEventDispatcher() }
    // The type arguments are explicit, so each argument resolves to its registered interface
    // binding; for example, ConnectionManager yields the shared SignalRConnectionManager.
    single<SignalRService> {
        SignalRService(
            get<FileLoader>(),
            get<MachineActionsPlanner>(),
            get<ConnectionManager>(),
            get<ConnectivityObserver>(),
            get<TimerEventDispatcher>()
        )
    }
    // As a single, every consumer shares one presenter and its state, unlike the factory
    // PairingPresenter below, which is created anew for each injection.
    single<OriginContract.Presenter> { OriginPresenter(get<IAppUserFlow>(), get<SignalRService>()) }
    factory<PairingContract.Presenter> { PairingPresenter(get<IAuthRepository>(), get<IAppUserFlow>()) }

    viewModel { DemonstrationViewModel(get<IAppUserFlow>(), get<TimerEventDispatcher>(), get<FileLoader>()) }
    viewModel { WaitingViewModel(get<IAppUserFlow>(), get<ProgressReporter>()) }
    viewModel { ConfigurationViewModel(get<IAppUserFlow>(), get<IAuthRepository>(), get<FileLoader>()) }
    // get<Context>() resolves the Android context that was supplied through androidContext when
    // Koin started.
    single { MachineActionsPlanner(get<Context>()) }

}
