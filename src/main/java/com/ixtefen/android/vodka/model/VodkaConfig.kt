/*
 * Holds server, credential, logging, cache and region settings, created directly through the
 * constructor or by chaining the nested Builder's setters and then calling build(). The
 * constructor and the Builder default httpServer differently: the constructor uses an empty
 * string, while the Builder starts from a fixed server. The four key and secret fields stay
 * mutable after construction.
 */
package com.ixtefen.android.vodka.model

import android.text.TextUtils

class VodkaConfig(
    val httpServer: String = "",
    var appKey: String = "",
    var appSecret: String = "",
    var apiKey: String = VodkaConst.DEFAULT_KEY,
    var apiSecret: String = VodkaConst.TEST_KEY,
    val logLevel: Int = VodkaLogLevel.Verbose.value,
    val cachePath: String = "",
    val region: String = "",
    val isDebug: Boolean = false
) {
    /**
     * Setters can be called in any order, and a later call overwrites an earlier one. Each build()
     * call creates a new VodkaConfig from the Builder's current values.
     */
    class Builder {
        private var httpServer: String = "http://203.0.113.10:39001"

        private var apiKey: String = VodkaConst.DEFAULT_KEY
        private var apiSecret: String = VodkaConst.TEST_KEY
        private var logLevel: Int = VodkaLogLevel.Verbose.value
        private var appKey: String = ""
        private var appSecret: String = ""
        private var cachePath: String = ""
        private var region: String = ""
        private var isDebug: Boolean = false

        fun setHttpServer(httpServer: String): Builder {
            this.httpServer = httpServer
            return this
        }

        // An empty key keeps the default one
        fun setApiKey(apiKey: String): Builder {
            if (!TextUtils.isEmpty(apiKey)) {
                this.apiKey = apiKey
            }
            return this
        }

        /**
         * Works like setApiKey: an empty secret is ignored, so the default secret stays in place.
         */
        fun setApiSecret(apiSecret: String): Builder {
            if (!TextUtils.isEmpty(apiSecret)) {
                this.apiSecret = apiSecret
            }
            return this
        }

        fun setLogLevel(logLevel: Int): Builder {
            this.logLevel = logLevel
            return this
        }

        fun setAppKey(appKey: String): Builder {
            this.appKey = appKey
            return this
        }

        fun setAppSecret(appSecret: String): Builder {
            this.appSecret = appSecret
            return this
        }

        fun setCachePath(cachePath: String): Builder {
            this.cachePath = cachePath
            return this
        }

        fun setRegion(region: String): Builder {
            this.region = region
            return this
        }

        fun setIsDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        fun build(): VodkaConfig {
            // The arguments are positional and must follow the constructor's order, because
            // swapping two String arguments would still compile.
            return VodkaConfig(this.httpServer, this.appKey, this.appSecret,
                this.apiKey, this.apiSecret, this.logLevel,
                this.cachePath, this.region, this.isDebug)
        }
    }

    /**
     * The login path is appended after a slash, so an httpServer ending in '/' gives a double
     * slash, and the constructor's empty default gives just "/MajorLogin".
     */
    fun getServerUrl(): String {
        return "$httpServer/MajorLogin"
    }
}
