package com.dalbedex.android_tv.presentation.base

interface BasePresenter<T : BaseView> {

    /**
     * Null whenever no view is bound; implementations must check it before use.
     */
    var view: T?

    /**
     * Method fired on View for binding
     */
    fun bind(view: T) {
        this.view = view
    }

    /**
     * Method fired on View for unbinding
     */
    fun unBind() {
        view = null
    }

    /**
     * Call for initialize presenter
     */
    suspend fun start()

}
