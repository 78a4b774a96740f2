/*
 * Drives the real MainActivity under Robolectric and calls the `apk` bridge directly, as the page
 * would. The fields fetch shadows of the WebView, the last TextToSpeech created and the
 * AudioManager. Tests fire the engine's init callback by hand with up(), move main-looper time
 * with idle(), and read the page callbacks from the last evaluated script. Together the tests
 * cover readiness gating, voice ordering, speak parameters, and when audio focus is taken, kept
 * and released.
 */
package com.quatato.woodfish

import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** 經 MainActivity 與頁面的 apk 橋接，由 Robolectric 代替 TTS 引擎、AudioManager 與 WebView。 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts with a fresh
     * activity and a fresh engine.
     */
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val view = app.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val web = shadowOf(view)
    private val apk = web.getJavascriptInterface("apk") as MainActivity.Bridge
    /**
     * This is the last TextToSpeech constructed, which is the one created while the activity was
     * set up.
     */
    private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val am = shadowOf(app.get().getSystemService(AudioManager::class.java))

    /**
     * The bridge treats the engine as not ready until this callback runs with SUCCESS.
     */
    private fun up(status: Int = TextToSpeech.SUCCESS) = tts.onInitListener.onInit(status)
    /**
     * With s = 0, only tasks already due run. The focus request is one of these, because it is
     * posted rather than made inline.
     */
    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private fun voice(name: String, l: Locale, net: Boolean = false) = Voice(name, l, 300, 300, net, emptySet()).also { ShadowTextToSpeech.addVoice(it) }
    /**
     * The rate is read back as an int. In these tests, speak with 5f stores 300 and speak with
     * 0.1f stores 30.
     */
    private fun rate() = ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams").getInt("rate")
    /**
     * Everything through the first "&& " is dropped, leaving only the callback expression the
     * tests compare.
     */
    private fun js() = web.lastEvaluatedJavascript.substringAfter("&& ")
    /**
     * callPausesThenResumes clears this field so that it can detect a second release.
     */
    private fun released() = am.lastAbandonedAudioFocusRequest != null

    @Test fun startLoadsPageWithBridge() {
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl); assertTrue(view.settings.javaScriptEnabled)
    }

    /**
     * Before init and after a failed init, both calls return empty results and nothing is spoken.
     * Only a successful init pushes __apkVoices to the page.
     */
    @Test fun engineMustComeUpFirst() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.TAIWAN)
        assertEquals("[]", apk.voices()); assertEquals("", apk.speak("一", "", 1f))
        up(TextToSpeech.ERROR)
        assertEquals("[]", apk.voices()); assertEquals("", apk.speak("一", "", 1f)); assertNull(tts.lastSpokenText)
        up(); assertEquals("window.__apkVoices()", js())
    }

    /**
     * Before any voice is added, the list holds one default entry. Once voices exist, en-US is
     * dropped and the order is zh-TW local before network, then zh-CN, bare zh, and zh-HK.
     */
    @Test fun voiceListIsChineseSorted() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.TAIWAN); up()
        assertEquals("""[{"name":"手機預設中文語音","lang":"zh-TW","net":false}]""", apk.voices())
        voice("b", Locale.TAIWAN, true); voice("c", Locale.TAIWAN); voice("e", Locale("cmn"))
        voice("a", Locale.CHINA); voice("d", Locale("yue", "HK"), true); voice("en", Locale.US)
        val list = JSONArray(apk.voices())
        assertEquals("c zh-TW false, b zh-TW true, a zh-CN false, e zh false, d zh-HK true",
            (0 until list.length()).map { list.getJSONObject(it) }.joinToString { "${it["name"]} ${it["lang"]} ${it["net"]}" })
    }

    /**
     * Utterance ids count up: u1, then u2. The unknown voice name "無" falls back to the zh-TW
     * language.
     */
    @Test fun speakUsesVoiceRateAndFocus() {
        val c = voice("c", Locale.TAIWAN); up()
        assertEquals("u1", apk.speak("一", "c", 5f))
        assertEquals(c, tts.currentVoice); assertEquals("一", tts.lastSpokenText); assertEquals(300, rate())
        idle(); assertNotNull(am.lastAudioFocusRequest)
        assertEquals("u2", apk.speak("二", "無", 0.1f)); assertEquals(Locale.TAIWAN, tts.currentLanguage); assertEquals(30, rate())
    }

    /**
     * Ending u1 is reported, but speaking stays true because u2 is newest. A stop callback with a
     * null id reports "". The third speak comes 3 seconds in, focus survives 3 more seconds, and
     * it is released 4 seconds after that speak.
     */
    @Test fun onlyNewestEndReleasesFocusLater() {
        up(); apk.speak("一", "", 1f); apk.speak("二", "", 1f)
        tts.utteranceProgressListener.onDone("u1")
        assertEquals("window.__apkTtsEnd(\"u1\")", js()); assertTrue(apk.speaking())
        idle(); assertEquals("window.__apkTtsEnd(\"u2\")", js()); assertFalse(apk.speaking())
        tts.utteranceProgressListener.onStop(null, true); assertEquals("window.__apkTtsEnd(\"\")", js())
        idle(3); apk.speak("三", "", 1f); idle(3); assertFalse(released())   // 4 秒內再唸：焦點保留
        idle(1); assertTrue(released())
    }

    /**
     * A refused request leaves nothing to abandon. The next speak asks again, and that grant is
     * released after the delay.
     */
    @Test fun refusedFocusIsNotReleasedButAskedAgain() {
        up(); am.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        apk.speak("一", "", 1f); idle(5); assertFalse(released())
        am.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        apk.speak("二", "", 1f); idle(5); assertTrue(released())
    }

    /**
     * speaking clears at once, but focus is released only after 4 seconds.
     */
    @Test fun stopReleasesFocusLater() {
        up(); apk.speak("一", "", 1f); apk.stop()
        assertTrue(tts.isStopped); assertFalse(apk.speaking())
        idle(3); assertFalse(released()); idle(1); assertTrue(released())
    }

    /**
     * A transient loss reports 0 and keeps focus even through stop. Regaining reports 1 and starts
     * the 4-second release. A permanent loss reports 0 and releases at once.
     */
    @Test fun callPausesThenResumes() {
        up(); apk.speak("一", "", 1f); idle()
        val change = am.lastAudioFocusRequest.listener
        change.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); assertEquals("window.__apkFocus(0)", js())
        apk.stop(); idle(5); assertFalse(released())   // 來電期間停下仍保留焦點
        change.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); assertEquals("window.__apkFocus(1)", js())
        idle(4); assertTrue(released())   // 來電結束後延遲釋放
        ReflectionHelpers.setField(am, "lastAbandonedAudioFocusRequest", null); apk.speak("二", "", 1f); idle()
        change.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); assertEquals("window.__apkFocus(0)", js()); assertTrue(released())
    }

    /**
     * Pause, stop and destroy together shut the engine down and abandon focus.
     */
    @Test fun leavingShutsEngineAndFocus() {
        up(); apk.speak("一", "", 1f); idle()
        app.pause().stop().destroy(); idle()
        assertTrue(tts.isShutdown); assertTrue(released())
    }
}
