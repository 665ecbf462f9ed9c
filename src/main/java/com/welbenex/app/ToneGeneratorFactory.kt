package com.welbenex.app

import android.media.AudioManager
import android.media.ToneGenerator

/** Creates the tone generator used for scan feedback on first use. */
private object ToneGeneratorFactory : () -> ToneGenerator {
    /**
     * Each call builds a new generator on the notification stream at volume 90 of 100.
     */
    override fun invoke(): ToneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
}
