/*
 * Speaks text messages aloud through Android's TextToSpeech engine, running as a JobIntentService.
 * Callers use sayText, which puts the text in an intent and enqueues it for this service.
 * onHandleWork pulls the text back out and starts a coroutine for it. That coroutine creates the
 * shared engine once with initTTS, then calls speak. The engine instance and the English-only flag
 * live in the companion object, so they are shared across all work items.
 */
package com.dalnozo.TextToSpeech

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.app.JobIntentService

import com.dalnozo.logger.Logger

import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic

class TextToSpeechService : JobIntentService() {
    companion object {
        /** Unique job ID for this service */
        val JOB_ID = 1

        /** TextToSpeech object */
        var tts : TextToSpeech? = null
        /**
         * Only read inside initTTS, which runs only while tts is null, so changing it after the
         * engine exists has no effect.
         */
        var isEnglishOnly = false

        /** Message key used to reference message text sent with intent */
        val KEY_MESSAGE = "com.dalnozo.TextToSpeech.TextToSpeechService.voice.MESSAGE"


        /**
         * Send a message to be queued and spoken to the user.
         *
         * @param context The context hosting the activity/application owning the service
         * @param text The message to be read
         */
        @JvmStatic
        fun sayText(context: Context, text: String) {
            Logger.str("TextToSpeech:: Sending message: $text")

            val intent = Intent()
            intent.putExtra(KEY_MESSAGE, text)
            // All messages share JOB_ID, so they are fed to one service one at a time through
            // onHandleWork.
            enqueueWork(context, TextToSpeechService::class.java, JOB_ID, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        // An intent without the message extra is dropped silently.
        val message = intent.getStringExtra(KEY_MESSAGE) ?: return

        Logger.str("TextToSpeech::onHandleWork()")

        // Speech runs in a coroutine, so onHandleWork returns before the message has been spoken.
        GlobalScope.launch {
            if(tts == null) {
                if(!initTTS()) {
                    // Clearing the failed engine lets the next message try initialization again.
                    tts = null
                    return@launch
                }
            }

            speak(message)

        }
    }

    /**
     * Suspends until the engine's init callback reports a status, then resumes with true only on
     * SUCCESS.
     */
    private suspend fun initTTS() = suspendCoroutine<Boolean> {cont ->
        Logger.str("TextToSpeech::initTTS()")
        tts = TextToSpeech(applicationContext) { status ->
            Logger.str("TextToSpeech::onInit($status)")

            if (status == TextToSpeech.SUCCESS) {

                var rate = 90
                var pitch = 70
                try {
                    // Both settings use 100 as normal, so a stored value of 100 becomes 1.0 below.
                    // The defaults become 0.9 rate and 0.7 pitch.
                    rate = Settings.Secure.getInt(contentResolver, Settings.Secure.TTS_DEFAULT_RATE)
                    pitch = Settings.Secure.getInt(contentResolver, Settings.Secure.TTS_DEFAULT_PITCH)
                } catch (e: Settings.SettingNotFoundException) {
                    //just use defaults
                }

                tts?.setPitch(pitch.toFloat() / 100)
                tts?.setSpeechRate(rate.toFloat() / 100)
                if (isEnglishOnly)
                    tts?.language = Locale("en")
            }
            // Resumes on both success and failure, so the caller is never left waiting on the init
            // result.
            cont.resume(status == TextToSpeech.SUCCESS)
        }
    }


    /**
     * Suspends until the progress listener reports onDone (true) or onError (false) for the queued
     * utterance.
     */
    private suspend fun speak(message: String) = suspendCoroutine<Boolean> { cont ->
        Logger.str("TextToSpeech::speak()")

        // A new listener is installed on every call and replaces the one from the previous
        // message.
        tts?.setOnUtteranceProgressListener( object : UtteranceProgressListener() {
            override fun onDone(utteranceId: String?) {
                Logger.str("TextToSpeech::onDone()")
                cont.resume(true)
            }

            override fun onError(utteranceId: String?) {
                Logger.str("TextToSpeech::onError()")
                cont.resume(false)
            }

            override fun onStart(utteranceId: String?) {
                Logger.str("TextToSpeech::onStart()")
            }

        })

        // QUEUE_ADD plays this message after anything the engine is already speaking.
        val status = tts?.speak(message, TextToSpeech.QUEUE_ADD, null)
        Logger.str("TextToSpeech::speak status $status")
    }


}
