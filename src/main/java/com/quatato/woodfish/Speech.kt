/*
 * Speaks text for the WebView page through Android TextToSpeech and reports progress back to
 * JavaScript through act.js. Only the most recent utterance counts: each speak flushes the queue,
 * takes a new "u<n>" id, and the listener clears speaking only when that id ends. Audio focus is
 * requested and released only on the main-thread handler, while progress callbacks arrive on a
 * background thread, so the shared flags are volatile. Releasing focus waits 4 seconds so
 * back-to-back sentences keep it. Until onInit reports success, speak returns "", stop does
 * nothing and voicesJson returns an empty array.
 */
package com.quatato.woodfish

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * TTS + 音訊焦點（AudioFocus）。
 * — 唸話期間取得焦點，最後一句結束後延遲 4 秒才釋放。
 * — 唸完 / 被 stop / error 都送 __apkTtsEnd 給 JS 接非同步 await。
 * — UtteranceProgressListener 在背景執行緒回呼，經 act.js 丟進 WebView。
 */
class Speech(private val act: MainActivity) : TextToSpeech.OnInitListener {

    private val tts: TextToSpeech = TextToSpeech(act.applicationContext, this)
    @Volatile private var ready = false
    /**
     * For example, two speak calls give ids u1 and u2; the onStop for u1, caused by the second
     * call's stop, no longer matches "u$n", so focus is kept for u2.
     */
    @Volatile private var n = 0          // utteranceId 遞增，供 tts-end 對齊
    @Volatile var speaking = false       // 背景執行緒寫、其他執行緒讀
        private set                      // 外部僅讀

    private val am = act.getSystemService(AudioManager::class.java)
    private val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
    @Volatile private var lostByCall = false   // 暫時失去焦點（LOSS_TRANSIENT）期間為 true，此時不自動釋放焦點
    private val focusReq: AudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setOnAudioFocusChangeListener { ch -> when(ch){
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { lostByCall = true; act.js("window.__apkFocus && window.__apkFocus(0)") }
        AudioManager.AUDIOFOCUS_LOSS -> { lostByCall = false; act.js("window.__apkFocus && window.__apkFocus(0)"); giveUp() }
        // Regaining focus after a transient loss only schedules the delayed release, which gives
        // focus up only if nothing is speaking by then.
        AudioManager.AUDIOFOCUS_GAIN -> if (lostByCall) { lostByCall = false; act.js("window.__apkFocus && window.__apkFocus(1)"); releaseLater() }
    } }.build()   // 暫時失去焦點（如來電）→ 通知 JS 暫停，重新取得後恢復；永久失去 → 放棄焦點
    @Volatile private var hasFocus = false   // 目前是否持有音訊焦點

    // 焦點的取得與釋放一律排到主執行緒
    private val main = Handler(Looper.getMainLooper())
    /**
     * The conditions are checked when the Runnable runs, not when it is posted, so speech that
     * starts within the 4 seconds keeps focus.
     */
    private val release = Runnable { if (!speaking && !lostByCall) giveUp() }
    /**
     * Cancelling the pending release first lets a new sentence reuse focus that is already held
     * without requesting it again.
     */
    private fun grab(){ main.removeCallbacks(release); if (hasFocus) return; hasFocus = try { am.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED }catch(_:Exception){ false } }
    private fun giveUp(){ main.removeCallbacks(release); if (hasFocus) { hasFocus = false; try { am.abandonAudioFocusRequest(focusReq) } catch(_:Exception) {} } }
    private fun releaseLater(){ main.removeCallbacks(release); main.postDelayed(release, 4000L) }   // 延遲釋放，避免每句之間反覆釋放再取得焦點

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        ready = true
        try { tts.setAudioAttributes(attrs) } catch(_:Exception){}
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) { speaking = true }
            override fun onDone(id: String?) = ended(id)
            @Deprecated("舊版介面，仍要實作") override fun onError(id: String?) = ended(id)
            override fun onError(id: String?, code: Int) = ended(id)
            override fun onStop(id: String?, interrupted: Boolean) = ended(id)
        })
        act.js("window.__apkVoices && window.__apkVoices()")   // 引擎就緒 → 通知 JS 重新讀取音色列表
    }

    private fun ended(id: String?) {
        if (id == "u$n") { speaking = false; releaseLater() }   // 最後一句結束後才延遲釋放焦點
        act.js("window.__apkTtsEnd && window.__apkTtsEnd(\"${id ?: ""}\")")
    }

    /** 將中文語系對應為 zh / zh-XX（粵語為 zh-HK）；非中文回傳 null。 */
    private fun zhLang(l: Locale): String? = when (l.language.lowercase(Locale.ROOT)) { "zh","cmn" -> if (l.country.uppercase(Locale.ROOT).isEmpty()) "zh" else "zh-${l.country.uppercase(Locale.ROOT)}"; "yue" -> "zh-HK"; else -> null }

    /** 已裝中文音色的 JSON 列表（名稱、語系、是否需連網）；都沒有時若系統支援 zh-TW 則加一筆預設項。 */
    @Throws(JSONException::class)
    fun voicesJson(): String = JSONArray().apply {
        if (!ready) return@apply
        val all = try { tts.voices } catch(_: Exception) { null } ?: emptySet()
        // The voices are sorted on Boolean keys, and false sorts before true. A zh-TW voice that
        // needs the network therefore comes before a local zh-CN voice, and ties are ordered by
        // name.
        val pairs = all.mapNotNull { v -> zhLang(v.locale)?.let { v to it } }
            .sortedWith(compareBy({ !it.second.endsWith("TW") }, { it.first.isNetworkConnectionRequired }, { it.first.name }))   // TW 優先 > 本地 > 線上，同類依名稱排序
        for ((v, lang) in pairs) put(JSONObject().put("name", v.name).put("lang", lang).put("net", v.isNetworkConnectionRequired))   // net=需連網
        // The default entry is added only when no Chinese voice was listed.
        if (length() == 0 && tts.isLanguageAvailable(Locale.TAIWAN) >= TextToSpeech.LANG_AVAILABLE)   // 負值表示不支援
            put(JSONObject().put("name", "手機預設中文語音").put("lang", "zh-TW").put("net", false))
    }.toString()

    /** 合成一句；rate 語速限制在 0.3～3.0。先 stop() 中斷前一句，回傳 utteranceId。 */
    fun speak(text: String, voice: String, rate: Float): String {
        if (!ready) return ""
        // Stopping fires onStop for the previous id, which sends __apkTtsEnd for it so any pending
        // JavaScript await resolves.
        tts.stop()
        val v = try { tts.voices?.firstOrNull { it.name == voice } } catch(_:Exception){ null }
        if (v != null) tts.setVoice(v) else tts.setLanguage(Locale.TAIWAN)   // 找不到指定音色時改用 zh-TW
        // For example, a rate of 5 becomes 3.0 and a rate of 0.1 becomes 0.3.
        tts.setSpeechRate(rate.coerceIn(0.3f, 3.0f))
        // This is set before onStart arrives so that a release already queued does not drop focus
        // before playback begins.
        speaking = true
        main.post { grab() }   // 在主執行緒取得焦點；結束後再釋放
        n++
        val id = "u$n"
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
        return id
    }

    fun stop() { if (!ready) return; tts.stop(); speaking = false; main.post { releaseLater() } }   // 停止後延遲釋放焦點

    /**
     * Focus is given up later on the main thread, but the engine is shut down right away on the
     * calling thread.
     */
    fun shutdown() { main.post { lostByCall = false; giveUp() }; try { tts.shutdown() } catch(_:Exception){} }

}
