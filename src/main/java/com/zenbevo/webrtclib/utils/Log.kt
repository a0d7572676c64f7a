/*
 * Wraps android.util.Log so that only errors reach logcat, where they are also recorded in
 * LogRepository, while structured events go straight to LogRepository.
 */
package com.zenbevo.webrtclib.utils

import com.zenbevo.webrtclib.repository.LogRepository

class Log {

    companion object {

        /**
         * Fixed at false, so i, d, v and w print nothing.
         */
        private val DEBUG = false

        fun i( tag : String?, string: String) {
            if (DEBUG)
                android.util.Log.i(tag, string)
        }
        /**
         * Runs regardless of DEBUG; a null tag is stored as an empty string under the "Exception"
         * label.
         */
        fun e( tag : String?, string: String) {
            android.util.Log.e(tag, string)
            LogRepository.log("Exception", tag ?: "", string)
        }

        fun d( tag : String?, string: String) {
            if (DEBUG)
                android.util.Log.d(tag, string)
        }

        fun v( tag : String?, string: String) {
            if (DEBUG)
                android.util.Log.v(tag, string)
        }

        fun w( tag : String?, string: String) {
            if (DEBUG)
                android.util.Log.w(tag, string)
        }

        /**
         * Passes every argument through unchanged; severity defaults to "INFO".
         */
        fun event(type: String, severity: String? = "INFO", param1: String? = null, param2: String? = null, param3: String? = null, param4: String? = null, param5: String? = null) {
            LogRepository.event(type, severity, param1, param2, param3, param4, param5)
        }

    }

}
