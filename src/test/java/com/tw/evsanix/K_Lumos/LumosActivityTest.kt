/*
 * Robolectric unit tests for LumosActivity that drive it through touches, dialog buttons, speech
 * results and lifecycle calls. Before each test, a fresh activity is built and resumed on a device
 * given a camera with flash. CountingRecognizer replaces the speech recognizer's internal
 * implementation and counts listening starts and stops. The helpers read the outcomes the tests
 * check: torch mode, ring mute, window brightness, overlay and control visibility. Main-looper
 * time moves only when idle() is called, so each test sets out exactly which delayed tasks have
 * run.
 */
package com.tw.evsanix.K_Lumos

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSpeechRecognizerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Registering the shadow here makes every recognizer delegate created during these tests a
 * CountingRecognizer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LumosActivityTest.CountingRecognizer::class])
class LumosActivityTest {
    /** Robolectric's recognizer keeps no record of starts and stops: this one counts them. */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
    class CountingRecognizer : ShadowSpeechRecognizerImpl() {
        /**
         * Counts belong to one shadow instance, so a recognizer created later starts again from
         * zero.
         */
        var starts = 0
        var stops = 0
        /**
         * Passing the call on lets Robolectric still take the intent and deliver results to the
         * listener.
         */
        @Implementation override fun startListening(intent: Intent) { starts++; super.startListening(intent) }
        /**
         * Only counts the stop; nothing is passed on.
         */
        @Implementation fun stopListening() { stops++ }
    }

    private lateinit var controller: ActivityController<LumosActivity>
    private lateinit var activity: LumosActivity
    private lateinit var camera: CameraManager
    private lateinit var audio: AudioManager

    /**
     * The camera and flash feature are added before setup(), so create and resume already find
     * them.
     */
    @Before fun start() {
        val app = RuntimeEnvironment.getApplication()
        camera = app.getSystemService(CameraManager::class.java)!!
        audio = app.getSystemService(AudioManager::class.java)!!
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        controller = Robolectric.buildActivity(LumosActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * An activity still active after a test is paused, so fade work left running by that test is
     * ended; pauseLeavesNothingOn expects pause to clear isActive().
     */
    @After fun stopFade() { if (activity.isActive()) controller.pause() }

    /**
     * The SpeechRecognizer holds its implementation in the field mDelegate, and the counting
     * shadow is attached to that object, not to the outer recognizer.
     */
    private fun recognizer() = Shadow.extract<CountingRecognizer>(
        ReflectionHelpers.getField<SpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate"))
    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The event goes straight to the view at (1, 1) with zero times, so touch listeners run but no
     * click is performed.
     */
    private fun touch(id: Int, action: Int = MotionEvent.ACTION_DOWN) { view<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0)) }
    /** Live threads running a fade loop of the activity. */
    private fun fadeThreads() = Thread.getAllStackTraces().filter { (_, frames) -> frames.any { it.className == LumosActivity::class.java.name } }.keys
    /**
     * Hands the given words to the listener of the most recent recognizer as one recognition
     * result.
     */
    private fun hear(vararg words: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*words)) })
    private fun torch() = shadowOf(camera).getTorchMode("0")
    private fun ringMuted() = audio.isStreamMute(AudioManager.STREAM_RING)
    private fun brightness() = activity.window.attributes.screenBrightness
    private fun overlay() = view<View>(R.id.imageView3).visibility
    private fun controls() = view<View>(R.id.fullscreen_content_controls).visibility
    /**
     * The real sleep lets the fade thread progress, and idle() then runs whatever it posted to the
     * main looper before the alpha is read.
     */
    private fun alphaAfter(ms: Long): Int { Thread.sleep(ms); idle(); return view<ImageView>(R.id.imageView3).imageAlpha }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Idling after the click runs anything the button handler posted.
     */
    private fun press(button: Int) { dialog().getButton(button).performClick(); idle() }

    @Test fun startOpensPortraitListeningThenHidesControls() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(" lumos、lumos maxima. nox.", activity.supportActionBar!!.title)
        assertTrue(ringMuted())
        assertEquals(1, recognizer().starts)
        assertEquals(View.VISIBLE, controls())
        // Controls stay visible until 100 ms of looper time have passed.
        idle(100)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.GONE, controls())
    }

    /**
     * Code 300 is passed straight into onRequestPermissionsResult, as the system would pass back
     * the request's code.
     */
    @Test fun microphonePermissionDialog() {
        fun result(vararg grants: Int) =
            activity.onRequestPermissionsResult(300, Array(grants.size) { Manifest.permission.RECORD_AUDIO }, grants)
        press(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        assertEquals(activity.permissionRequestCode, request.requestCode)

        result(PackageManager.PERMISSION_DENIED)
        val denied = dialog()
        assertTrue(denied.isShowing)
        press(DialogInterface.BUTTON_NEUTRAL)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.tw.evsanix.K_Lumos", settings.dataString)

        // Empty arrays, as after an interrupted request, are expected to bring up a new dialog
        // rather than the earlier one.
        result()
        assertNotSame(denied, dialog())
        press(DialogInterface.BUTTON_NEGATIVE)
        // Declining unmutes the ring and finishes the activity.
        assertFalse(ringMuted())
        assertTrue(activity.isFinishing)

        // A later grant is expected to mute the ring again.
        result(PackageManager.PERMISSION_GRANTED)
        assertTrue(ringMuted())
    }

    @Test fun tappingTheScreenTogglesControlsAndShowingThemEndsTheLight() {
        // Waiting 100 ms first hides the controls, so the tap below shows them.
        idle(100)
        touch(R.id.dummy_button2)
        view<View>(R.id.fullscreen_content).performClick()
        assertFalse(torch())
        assertEquals(View.GONE, overlay())
        // -1f is the window's no-override brightness, so the screen goes back to the system
        // setting.
        assertEquals(-1f, brightness())
        // The action bar and controls appear only after a further short delay.
        idle(30)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, controls())
        view<View>(R.id.fullscreen_content).performClick()
        assertEquals(View.GONE, controls())
    }

    @Test fun lumosLightsTheScreenAndPulsesSlowlyWithTheTorchOff() {
        touch(R.id.dummy_button1)
        assertEquals(View.GONE, controls())
        assertEquals(1f, brightness())
        assertEquals(View.VISIBLE, overlay())
        assertFalse(torch())
        // After 600 ms of real time the slow pulse is expected to have reached alpha exactly 240.
        assertEquals(240, alphaAfter(600))
        touch(R.id.dummy_button1, MotionEvent.ACTION_MOVE)
        touch(R.id.dummy_button1, MotionEvent.ACTION_UP)
        // After the press ends, brightness is expected to have dimmed below full.
        assertTrue(activity.getBrightness() < 255)
        controller.pause().resume()
        // A pause and resume in between must not stop the spoken variant "lumus" from lighting the
        // overlay.
        hear("lumus")
        assertEquals(View.VISIBLE, overlay())
        assertFalse(torch())
    }

    @Test fun lumosMaximaTurnsTheTorchOnAndPulsesFast() {
        val before = fadeThreads()
        touch(R.id.dummy_button1)
        touch(R.id.dummy_button2)
        assertEquals(View.GONE, controls())
        assertEquals(1f, brightness())
        assertEquals(View.VISIBLE, overlay())
        assertTrue(torch())
        // The fast pulse is expected to be down to 210 or lower after the same 600 ms.
        assertTrue(alphaAfter(600) <= 210)
        // Two presses must leave exactly one new fade thread.
        assertEquals(1, (fadeThreads() - before).size)
        controller.pause().resume()
        hear("lumos maxima")
        assertTrue(torch())
    }

    @Test fun noxPutsTheLightOut() {
        touch(R.id.dummy_button2)
        hear("nox")
        assertEquals(View.GONE, overlay())
        assertFalse(torch())
        assertEquals(-1f, brightness())
    }

    @Test fun exitButtonEndsEverything() {
        touch(R.id.dummy_button2)
        touch(R.id.dummy_button4)
        assertFalse(torch())
        assertEquals(1, recognizer().stops)
        assertFalse(ringMuted())
        assertTrue(activity.isFinishing)
    }

    /**
     * A result and ERROR_NO_MATCH each restart listening at once: starts go 1, 2, 3.
     * ERROR_RECOGNIZER_BUSY and end of speech each restart only after a delay: at 999 ms the count
     * is still 3, and at 1000 ms both have restarted, giving 5.
     */
    @Test fun listeningGoesOnAfterResultsErrorsAndSpeech() {
        hear("hello")
        assertEquals(-1f, brightness())
        assertEquals(2, recognizer().starts)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(3, recognizer().starts)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnEndOfSpeech()
        idle(999)
        assertEquals(3, recognizer().starts)
        idle(1)
        assertEquals(5, recognizer().starts)
    }

    @Test fun pauseLeavesNothingOn() {
        touch(R.id.dummy_button2)
        controller.pause()
        assertFalse(torch())
        assertEquals(View.GONE, overlay())
        assertFalse(activity.isActive())
        assertEquals(1, recognizer().stops)
        assertFalse(ringMuted())
    }

    /**
     * Each step moves brightness by 15: from 255, nine steps give 255 - 9 × 15 = 120. At 120 the
     * next step bounces up to 135. With dimming off, eight steps give 135 + 8 × 15 = 255, and a
     * ninth stays at 255 instead of turning down.
     */
    @Test fun dimStepBouncesBetween255And120() {
        repeat(9) { activity.dimStep() }
        assertEquals(120, activity.getBrightness())
        activity.dimStep()
        assertEquals(135, activity.getBrightness())
        activity.setDimming(false)
        repeat(8) { activity.dimStep() }
        assertEquals(255, activity.getBrightness())
        activity.dimStep()
        assertEquals(255, activity.getBrightness())
    }

    @Test fun errorCodesHaveTheirMessages() {
        assertEquals("No match.", activity.getErrorMessage(SpeechRecognizer.ERROR_NO_MATCH))
        assertEquals("Network timeout.", activity.getErrorMessage(SpeechRecognizer.ERROR_NETWORK_TIMEOUT))
        // The too-many-requests code is expected to give the generic retry message.
        assertEquals("Didn't understand, please try again.", activity.getErrorMessage(SpeechRecognizer.ERROR_TOO_MANY_REQUESTS))
    }

    @Test fun onlyTheExactSpellsAct() {
        // Capitalised words are expected to do nothing.
        hear("Lumos", "Lumus", "Nox")
        assertEquals(View.GONE, overlay())
        assertEquals(-1f, brightness())
        hear("lu'mus")
        assertEquals(View.VISIBLE, overlay())
        // "lu'mus" lights the overlay; in a list, "knox" then puts it out and "lumosmaxima" leaves
        // the torch off.
        hear("knox", "lumosmaxima")
        assertEquals(View.GONE, overlay())
        assertFalse(torch())
        hear("lumos")
        assertEquals(View.VISIBLE, overlay())
        // Heard alone, "lumosmaxima" lights the torch, and "notes" then puts it out.
        hear("lumosmaxima")
        assertTrue(torch())
        hear("notes")
        assertFalse(torch())
    }
}
