/*
 * Mutable title, path and duration, which default to blank strings and zero length.
 */
package com.dalbedex.android_tv.realTimeInteraction.localDataModels

import java.time.Duration

class LocalFileItem {

    var title: String = ""
    var path: String = ""
    var duration: Duration = Duration.ZERO
}
