/*
 * Fills the streaming API's proxy base URL and key when the process starts, before any activity
 * runs.
 */
package com.htc.btremote.remote

import android.app.Application
import com.htc.btremote.common.ApiEndpoint
import com.htc.btremote.remote.streaming.StreamingApi

class RemoteApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 流媒体接口：代理地址 + 资源中的密钥
        StreamingApi.proxyBaseUrl = ApiEndpoint.proxyBase(this)
        StreamingApi.rapidApiKey = getString(R.string.streaming_api_key)
    }
}
