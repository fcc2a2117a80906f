/*
 * Groups an EditText's text into dash-separated blocks of four as the user types, e.g. ABCDEFGHI
 * becomes ABCD-EFGH-I. beforeTextChanged marks edits that remove characters, and afterTextChanged
 * then only strips the dashes without regrouping.
 */
package com.dalbedex.android_tv.presentation.components.format.input

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class DomainFormatter(private val view: EditText) : TextWatcher {

    private val length = 4
    private var isDeleting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        isDeleting = count > after
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // Detached during the rewrite so that s.replace does not fire this watcher again
        // recursively.
        view.removeTextChangedListener(this)
        s?.let {
            val originalString = s.toString()
            val cleanString = originalString.replace("-", "")
            var stringIndex = cleanString
            if (!isDeleting) {
                val chunkString = cleanString.chunked (length)
                stringIndex = chunkString.joinToString(separator = "-")
            }

            s.replace(0, s.length, stringIndex)
        }
        view.addTextChangedListener(this)
    }


}
