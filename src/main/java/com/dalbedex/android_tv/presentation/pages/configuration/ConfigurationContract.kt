/*
 * Connects the configuration screen and its presenter: the presenter is given an address and a
 * port, while the view supplies the device identifier and receives the short auth key and a time
 * string once a server answers.
 */
package com.dalbedex.android_tv.presentation.pages.configuration

import com.dalbedex.android_tv.presentation.base.BasePresenter
import com.dalbedex.android_tv.presentation.base.BaseView

interface ConfigurationContract {

    interface View : BaseView {
        fun deviceUniqueIdentifier(): String
        fun serverFounded(authShortKey: String, timeInSting: String)
    }

    interface Presenter : BasePresenter<View> {
        fun startConnectionToServer(address: String, port: String)

        override fun bind(view: View) {
            super.bind(view)
        }

        override fun unBind() {
            super.unBind()
        }
    }
}
