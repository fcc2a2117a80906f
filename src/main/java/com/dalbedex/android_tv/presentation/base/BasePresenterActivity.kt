/*
 * Activity version of BaseFragment: binds the presenter and launches start() in onStart, unbinds
 * in onStop, and cancels its MainScope before super.onDestroy. It also implements
 * OnFragmentInteractionListener, which BaseFragment requires of its host.
 */
package com.dalbedex.android_tv.presentation.base

import com.dalbedex.android_tv.observers.BaseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class BasePresenterActivity<T : BaseView> : BaseActivity(),
    BaseView,
    OnFragmentInteractionListener,
    CoroutineScope by MainScope() {

    abstract val presenter: BasePresenter<T>

    override fun onStart() {
        super.onStart()
        presenter.bind(this as T)
        launch { presenter.start() }
    }

    override fun handleEvent(event: BaseEvent) {
        TODO("Not yet implemented")
    }

    override fun onStop() {
        super.onStop()
        presenter.unBind()
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
