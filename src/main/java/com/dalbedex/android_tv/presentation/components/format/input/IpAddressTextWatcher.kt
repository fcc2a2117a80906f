/*
 * Reformats an EditText's content into dotted groups of at most three digits on every edit.
 * onTextChanged records where the cursor stands after the edit. afterTextChanged then reformats
 * the whole text and moves that cursor by the change in length. The watcher detaches itself while
 * it writes the formatted text back, so its own write does not start another round.
 */
package com.dalbedex.android_tv.presentation.components.format.input

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class IpAddressTextWatcher(private val view: EditText) : TextWatcher {

    /**
     * Written by onTextChanged and read by the afterTextChanged that follows it, so the value only
     * means something between those two calls for one edit.
     */
    private var cursorPosition = 0

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Cursor just after the edit: the end of the inserted text, or where text was deleted
        cursorPosition = start + count
    }

    /**
     * The new cursor is computed from the cursor position onTextChanged saved, which a text set
     * in code also gives, at its end.
     */
    override fun afterTextChanged(s: Editable?) {
        val inputText = s.toString()
        val formattedIp = formatIpAddress(inputText)

        // Calculate the new cursor position from the cursor in the edited text
        val newCursorPosition = calculateNewCursorPosition(cursorPosition, inputText, formattedIp)

        // setText would otherwise call back into this watcher, which would set the text again
        // without end.
        view.removeTextChangedListener(this)
        view.setText(formattedIp)
        // The position is already clamped to formattedIp's length, so setSelection gets an index
        // inside the new text.
        view.setSelection(newCursorPosition)
        view.addTextChangedListener(this)
    }

    private fun calculateNewCursorPosition(
        oldCursorPosition: Int,
        oldText: String,
        newText: String,
    ): Int {
        // Example: input "1234" formats to "123.4", so diff is 1. With old cursor 5 that gives 6,
        // which is clamped to 5.
        val diff = newText.length - oldText.length
        // Example: typing a second dot after "192." gives "192.." with cursor 5. This formats to
        // "192.", so diff is -1 and the cursor lands at 4, at the end.
        var newCursorPosition = oldCursorPosition + diff

        // Handle cases where the new cursor position might be out of bounds
        if (newCursorPosition < 0) {
            newCursorPosition = 0
        } else if (newCursorPosition > newText.length) {
            newCursorPosition = newText.length
        }

        return newCursorPosition
    }

    /**
     * Keeps digits and dots only. Allows at most three dots and three digits per group. A fourth
     * consecutive digit gets a dot inserted before it.
     */
    private fun formatIpAddress(input: String): String {
        val formatted = StringBuilder()
        var dotCount = 0
        var digitCount = 0

        // Example: "1921681" becomes "192.168.1", because the fourth and seventh digits each start
        // a new group. Letters and any other characters match neither branch and are dropped.
        for (char in input) {
            if (char.isDigit()) {
                // Once three dots exist, more digits in the last group are dropped because
                // digitCount stays at 3.
                if (digitCount == 3 && dotCount < 3) {
                    formatted.append(".")
                    dotCount++
                    digitCount = 0
                }
                if (digitCount < 3) {
                    formatted.append(char)
                    digitCount++
                }
            } else if (char == '.' && digitCount > 0 && dotCount < 3) {
                formatted.append(".")
                dotCount++
                digitCount = 0
            }
        }

        return formatted.toString()
    }
}
