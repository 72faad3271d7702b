/*
 * Checks TextToSpeechService under Robolectric. sayText schedules a job, and the test runs the
 * job's work itself. It then completes the engine's init through its shadow and reads what was
 * spoken, the language, and the pitch and rate left on the engine. tts and isEnglishOnly are
 * static, so each test resets them first.
 */
package com.dalnozo.TextToSpeech

import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech

import com.dalnozo.await

import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class TextToSpeechServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Created on first use, so any setup a test does beforehand is already in place when
     * handleWork runs.
     */
    private val service by lazy { Robolectric.buildService(TextToSpeechService::class.java).create().get() }

    @Before
    fun resetEngine() {
        TextToSpeechService.tts = null
        TextToSpeechService.isEnglishOnly = false
    }

    @Test
    fun sayTextQueuesTheMessageAndItsWorkSpeaksIt() {
        TextToSpeechService.sayText(context, "Hello")

        // sayText must leave exactly one pending job, with the service's JOB_ID and component;
        // single fails on none or several.
        val job = context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(TextToSpeechService.JOB_ID, job.id)
        assertEquals(TextToSpeechService::class.java.name, job.service.className)
        handleWork(Intent().putExtra(TextToSpeechService.KEY_MESSAGE, "Hello"))
        // The work creates the engine, and its init has to be reported before any speech is
        // expected.
        val engine = initEngine()
        assertEquals(context, engine.context)
        assertEquals("Hello", await { engine.lastSpokenText })
        assertEquals(TextToSpeech.QUEUE_ADD, engine.queueMode)
        // With no system settings stored, the expected percentages are pitch 70 and rate 90.
        assertEquals(listOf(70, 90), pitchAndRate())
        assertNull(engine.currentLanguage)
    }

    @Test
    fun systemSettingsAndEnglishOnlyTuneTheEngineAndAMessagelessIntentIsDropped() {
        // Secure settings in percent: rate 150 and pitch 120, expected back as the engine's pitch
        // and rate.
        Settings.Secure.putInt(context.contentResolver, "tts_default_rate", 150)
        Settings.Secure.putInt(context.contentResolver, "tts_default_pitch", 120)
        TextToSpeechService.isEnglishOnly = true
        // An intent without KEY_MESSAGE runs first, and it must speak nothing: only "Hi" may
        // appear.
        handleWork(Intent())
        handleWork(Intent().putExtra(TextToSpeechService.KEY_MESSAGE, "Hi"))
        val engine = initEngine()
        await { engine.lastSpokenText }
        assertEquals(listOf("Hi"), engine.spokenTextList)
        assertEquals(listOf(120, 150), pitchAndRate())
        assertEquals(Locale("en"), engine.currentLanguage)
    }

    /** Plays the job scheduler's part: the service runs the work. */
    private fun handleWork(intent: Intent) {
        // Called by reflection, taking the job scheduler's place.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onHandleWork", ClassParameter.from(Intent::class.java, intent))
    }

    /** The engine once the service has created it, after it reports a successful init */
    private fun initEngine(): ShadowTextToSpeech {
        // await waits until the work has created the engine on its thread.
        val engine = shadowOf(await { TextToSpeechService.tts })
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        return engine
    }

    /** The percentages that setPitch and setSpeechRate left in the engine's parameters */
    private fun pitchAndRate(): List<Int> {
        // Reads TextToSpeech's private mParams, where setPitch and setSpeechRate keep their values
        // as whole percentages, so pitch 70 means setPitch(0.7f).
        val params = ReflectionHelpers.getField<Bundle>(TextToSpeechService.tts, "mParams")
        return listOf(params.getInt("pitch"), params.getInt("rate"))
    }
}
