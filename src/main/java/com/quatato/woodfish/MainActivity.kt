/*
 * Hosts a full-screen WebView that loads the bundled page and exposes a Bridge object to it as
 * `apk`, which forwards every call to a Speech instance. Speech receives this activity, and js()
 * lets it run script in the page from any thread. onDestroy shuts Speech down before the activity
 * finishes tearing down.
 */
package com.quatato.woodfish

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

/** 啟動頁：全螢幕 WebView 載入 assets/index.html，經 window.apk 橋接 Speech。 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var speech: Speech

    /**
     * The lint suppression covers turning on JavaScript, which the page needs in order to call the
     * bridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        web = WebView(this).apply { settings.javaScriptEnabled = true }
        setContentView(web)
        speech = Speech(this)   // WebView 建好後才建立，回呼時 js() 可用
        web.addJavascriptInterface(Bridge(), "apk")
        web.loadUrl("file:///android_asset/index.html")
    }

    /** 在頁面執行 JS；任何執行緒呼叫都排到主執行緒。 */
    fun js(code: String) = runOnUiThread { web.evaluateJavascript(code, null) }

    /**
     * Speech is shut down first, while the activity is still intact.
     */
    override fun onDestroy() { speech.shutdown(); super.onDestroy() }

    /** 頁面的 apk 物件（JS 在背景執行緒呼叫）。 */
    inner class Bridge {
        /**
         * Each bridge method only delegates to speech and adds no logic of its own.
         */
        @JavascriptInterface fun voices(): String = speech.voicesJson()
        @JavascriptInterface fun speak(text: String, voice: String, rate: Float): String = speech.speak(text, voice, rate)
        @JavascriptInterface fun stop() = speech.stop()
        @JavascriptInterface fun speaking(): Boolean = speech.speaking
    }
}
