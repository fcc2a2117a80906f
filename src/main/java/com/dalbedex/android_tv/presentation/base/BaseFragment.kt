/*
 * Base fragment that ties a presenter to its started state. onAttach requires the host to be an
 * OnFragmentInteractionListener, and sendEvent passes events up to it. onStart binds the presenter
 * and launches start() in the fragment's MainScope. onStop unbinds it, and onDestroy cancels the
 * scope.
 */
package com.dalbedex.android_tv.presentation.base

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.dalbedex.android_tv.observers.BaseEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class BaseFragment<T : BaseView> : Fragment(), BaseView, CoroutineScope by MainScope() {

    /**
     * Null until onAttach, and sendEvent drops events while it is null.
     */
    var interactionListener: OnFragmentInteractionListener? = null

    abstract val presenter: BasePresenter<T>

    open fun handleEvent(event: BaseEvent) {
        //default implementation to ignore
    }

    open fun sendEvent(event: BaseEvent) {
        interactionListener?.handleEvent(event)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        interactionListener = if (context is OnFragmentInteractionListener) {
            context
        } else {
            // Attaching to a host that is not a listener fails at once.
            throw java.lang.RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.bind(this as T)
        // start() runs on every onStart, and the scope is cancelled only in onDestroy, so it can
        // still be running after onStop has cleared the view.
        launch { presenter.start() }
    }

    override fun onStop() {
        super.onStop()
        presenter.unBind()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    fun showErrorSnackBar(view: View, errorMessage: String) {
        Snackbar.make(view, errorMessage, Snackbar.LENGTH_SHORT).show()
    }

}
