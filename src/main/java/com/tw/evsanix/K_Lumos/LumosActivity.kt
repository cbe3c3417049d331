/*
 * Runs a full-screen light driven by spoken commands and touch buttons. A SpeechRecognizer is
 * started in onCreate and restarted after each result, error and end of speech, so listening runs
 * in a loop; onResults maps the words lumos, lumos maxima and nox (with variants) to the same
 * activate and deactivate methods the buttons call. Activating raises the window brightness, shows
 * imageView3 and starts a worker thread that moves the shared brightness value between 120 and
 * 255, posting each step to mHandler, which applies it as the image alpha on the UI thread. Lumos
 * maxima also lights the torch of the first listed camera, and the ring stream is muted in
 * onCreate and unmuted on pause or exit.
 */
package com.tw.evsanix.K_Lumos

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_lumosscreen.*

class LumosActivity : AppCompatActivity(), RecognitionListener {

    // Posts the UI runnables below; it is created during construction, so it is bound to the main
    // looper.
    private val handler = Handler()

    // Direction of the fade: true steps brightness down by 15, false steps it up; the fade loops
    // flip it at 120 and 255.
    private var dimming = true
    // Receives one empty message per dimStep; each fade start replaces it with a Handler that
    // copies brightness into imageView3's alpha.
    private var mHandler = Handler()
    // Stays null when initCamera catches CameraAccessException, so setTorchMode then does nothing.
    private var cameraManager: CameraManager? = null
    private var recognizerIntent: Intent? = null
    private val appTag = "VoiceRecognition"
    private var controlsShown: Boolean = false
    // Alpha for imageView3, 0 to 255; written by the fade thread and reset to 255 on each
    // activation.
    private var brightness = 255
    // Matched against requestCode in onRequestPermissionsResult.
    val permissionRequestCode = 300
    private var speechRecognizer: SpeechRecognizer? = null
    private var cameraId: String? = null
    // Checked by fade threads on each loop; the off branches of setLumosActive and
    // setLumosMaxActive clear it, which ends the running fade.
    private var active = false
    // The fade thread that is running now; one that is no longer this one stops.
    @Volatile private var fadeThread: Thread? = null

    // Hides the status and navigation bars in sticky immersive mode; posted 30 ms after the
    // controls are hidden.
    private val mHideSystemUiRunnable = object : Runnable {
        override fun run() {
            fullscreen_content.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }
    // Shows the action bar and the controls panel; posted by showControls after the bars are
    // revealed.
    private val mShowControlsRunnable = object : Runnable {
        override fun run() {
            supportActionBar?.show()
            fullscreen_content_controls.visibility = View.VISIBLE
        }
    }
    // Run by delayedHide.
    private val mHideRunnable = object : Runnable {
        override fun run() {
            hideActionBarAndControls()
        }
    }
    // Maps a SpeechRecognizer error code to text; unknown codes fall to a generic retry message.
    fun getErrorMessage(errorCode: Int): String {
        val message: String
        when (errorCode) {
            SpeechRecognizer.ERROR_AUDIO -> message = "Audio recording error."
            SpeechRecognizer.ERROR_CLIENT -> message = "Client side error."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> message = "Insufficient permissions."
            SpeechRecognizer.ERROR_NETWORK -> message = "Network error."
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> message = "Network timeout."
            SpeechRecognizer.ERROR_NO_MATCH -> message = "No match."
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> message = "RecognitionService busy."
            SpeechRecognizer.ERROR_SERVER -> message = "error from server."
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> message = "No speech input."
            else -> message = "Didn't understand, please try again."
        }
        return message
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        setContentView(R.layout.activity_lumosscreen)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setIcon(R.mipmap.ic_launcher2)
        supportActionBar?.title = " lumos、lumos maxima. nox."
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setKeepScreenOn(true)
        controlsShown = true
        initCamera()

        //toggleControlsVisibility
        fullscreen_content.setOnClickListener(object : View.OnClickListener
        { override fun onClick(v: View) { toggleControlsVisibility() }})

        //request record permission
        requestAudioPermission()
        // Permission requests are asynchronous, so the recognizer starts listening before the user
        // answers; if it is denied, onError gets ERROR_INSUFFICIENT_PERMISSIONS and retries every
        // second.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
        speechRecognizer?.setRecognitionListener(this)
        // Web-search model, English preference and at most 3 candidates, which onResults checks in
        // order.
        recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        recognizerIntent?.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en")
        recognizerIntent?.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.packageName)
        recognizerIntent?.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
        recognizerIntent?.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)

        // The ring stream is muted before the first startListening.
        lowerVolume()
        setListening(true)

        //setOnTouchListener
        dummy_button1.setOnTouchListener { _, event -> if (event.action == MotionEvent.ACTION_DOWN) activateLumos(); true }
        // Both command buttons act only on ACTION_DOWN and consume every touch event.
        dummy_button2.setOnTouchListener { _, event -> if (event.action == MotionEvent.ACTION_DOWN) activateLumosMaxima(); true }
        // The exit button reacts to any touch event, not only ACTION_DOWN: it turns the torch off,
        // stops listening, unmutes the ring stream and finishes this task's activities.
        dummy_button4.setOnTouchListener { _, _ ->
            if (hasFlashSupport()) { setTorchMode(false) }
            lowerVolume();setListening(false);raiseVolumeFull();finishAffinity();  true }

    }
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // controlsShown is true at this point, so after this hide the first tap on the content
        // shows the controls again.
        delayedHide(100)
    }
    override fun onResume() {
        super.onResume()
    }
    // Restores system brightness, ends any fade and torch, stops recognition and unmutes the ring
    // stream; neither this nor onResume restarts listening.
    override fun onPause() {
        super.onPause()
        lowerVolume()
        deactivateLumos()
        raiseVolumeFull()
        setListening(false)
        raiseVolumeFull()
    }
    override fun onStop() {
        // The activity is no longer visible (it is now "stopped")
        super.onStop()
    }
    override fun onDestroy() {
        // The activity is about to be destroyed.
        super.onDestroy()
        // With the recognizer null, later setListening calls, such as the delayed restarts, do
        // nothing.
        speechRecognizer?.destroy(); speechRecognizer = null
    }
    //---------------------------------------------------------------------------------------------
    private fun requestAudioPermission() {
        // With permission missing: when the system asks for a rationale the request is made at
        // once; otherwise a dialog offers closing, asking, or opening this app's system settings
        // page.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), permissionRequestCode)
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.str_record_permission))
                builder.setMessage(getString(R.string.str_description))

                // Close unmutes the ring stream before finishing every activity in the task.
                builder.setNegativeButton(getString(R.string.str_close)) { _, _ -> raiseVolumeFull(); finishAffinity() }
                builder.setPositiveButton(getString(R.string.str_ask)) { _, _ -> ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), permissionRequestCode) }
                builder.setNeutralButton(getString(R.string.str_setting)) { _, _ ->
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:" + packageName)
                    startActivity(intent) }
                builder.show()
            }
        }
    }
    // Granted mutes the ring stream again; denied or an empty result shows the same three-way
    // dialog, whose ask button goes back through requestAudioPermission.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            permissionRequestCode -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { lowerVolume()} else {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.str_record_permission))
                    builder.setMessage(getString(R.string.str_description))

                    builder.setNegativeButton(getString(R.string.str_close)) { _, _ -> raiseVolumeFull(); finishAffinity() }
                    builder.setPositiveButton(getString(R.string.str_ask)) { _, _ -> requestAudioPermission() }
                    builder.setNeutralButton(getString(R.string.str_setting)) { _, _ ->
                        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:" + packageName)
                        startActivity(intent) }
                    builder.show()
                }
            }
        } }
    //---------------------------------------------------------------------------------------------
    private fun initCamera() {
        //use CameraManager to start setTorchMode work
        val mCameraManager: CameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Takes the first listed camera as the torch target; the fields are set only after the
        // lookup succeeds, so on CameraAccessException both stay null.
        try {
            val firstCameraId = mCameraManager.cameraIdList[0]
            cameraManager = mCameraManager
            cameraId = firstCameraId
        } catch (e1: CameraAccessException) {
            e1.printStackTrace()
        }
    }
    private fun setTorchMode(on: Boolean) {
        // Camera service failures are only logged.
        try {cameraManager?.setTorchMode(cameraId.toString(),on)
        } catch (e1: CameraAccessException) { e1.printStackTrace() }
    }
    //---------------------------------------------------------------------------------------------
    private fun toggleControlsVisibility() {
        // Each tap resets window brightness to the system level; showing the controls also turns
        // the torch off and, through showControls, ends an active light.
        setScreenBrightness(SYSTEM_BRIGHTNESS)
        if (controlsShown) { hideActionBarAndControls()} else { if (hasFlashSupport()) { setTorchMode(false) }; showControls()}
    }
    private fun hideActionBarAndControls() {
        supportActionBar?.hide()
        fullscreen_content_controls.visibility = View.GONE
        controlsShown = false
        // Drops a pending show before posting the hide, so of two quick toggles the last one wins;
        // showControls does the reverse.
        handler.removeCallbacks(mShowControlsRunnable)
        handler.postDelayed(mHideSystemUiRunnable, UI_ANIMATION_DELAY.toLong())
    }
    private fun showControls() {
        // Layout flags only: the bars become visible again while the content keeps its full-screen
        // layout.
        fullscreen_content.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        controlsShown = true
        handler.removeCallbacks(mHideSystemUiRunnable)
        handler.postDelayed(mShowControlsRunnable, UI_ANIMATION_DELAY.toLong())
        // Clears active, which stops the fade thread, and restores the text and system brightness.
        setLumosActive(false)
    }
    //---------------------------------------------------------------------------------------------
    private fun raiseVolumeFull() {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only unmutes the ring stream; the volume level is left as it was.
        audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0)
    }
    // Lumos: slow fade with the torch off.
    private fun activateLumos() { hideActionBarAndControls(); setScreenBrightness(HIGH_BRIGHTNESS); setLumosActive(true); if (hasFlashSupport()) { setTorchMode(false) } }
    // Lumos maxima: fast fade with the torch on.
    private fun activateLumosMaxima() { hideActionBarAndControls(); setScreenBrightness(HIGH_BRIGHTNESS); setLumosMaxActive(true); if (hasFlashSupport()) { setTorchMode(true) } }
    // Runs both off branches, so whichever mode is running stops.
    private fun deactivateLumos(){ setScreenBrightness(SYSTEM_BRIGHTNESS); setLumosActive(false); setLumosMaxActive(false); if (hasFlashSupport()) { setTorchMode(false) } }
    private fun startBrightnessFade() {
        // The worker thread only changes the value; imageView3 is touched in mHandler. The loop
        // ends at the first check after active turns false or another fade starts. At 400 ms per
        // tick, one sweep from 255 to 120 takes 3.6 s.
        val mHandleThread = Thread(Runnable {
            while (isActive() && fadeThread == Thread.currentThread()) {
                try {
                    Thread.sleep(400)
                    dimStep()
                    // Reaching 120 turns the direction upward and 255 turns it downward, keeping
                    // values in 120..255 in steps of 15.
                    if (getBrightness() == 120) setDimming(false)
                    if (getBrightness() == 255) setDimming(true)
                } catch (e: InterruptedException) { e.printStackTrace() } } })
        // Publishing the new thread makes any older fade thread fail its loop check and exit.
        fadeThread = mHandleThread; mHandleThread.start()
        // Created here on the UI thread, so handleMessage runs there and may touch imageView3.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) { super.handleMessage(msg)
                imageView3.imageAlpha = getBrightness()
                imageView3.invalidate()} }}
    // Same loop as startBrightnessFade but ticking every 100 ms: one sweep from 255 to 120 is 9
    // ticks, 0.9 s.
    private fun startFastBrightnessFade() {
        val mHandleThread = Thread(Runnable {
            while (isActive() && fadeThread == Thread.currentThread()) {
                try {
                    Thread.sleep(100)
                    dimStep()
                    if (getBrightness() == 120) setDimming(false)
                    if (getBrightness() == 255) setDimming(true)
                } catch (e: InterruptedException) { e.printStackTrace() } } })
        fadeThread = mHandleThread; mHandleThread.start()
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) { super.handleMessage(msg)
                imageView3.imageAlpha = getBrightness()
                imageView3.invalidate()} }}
    fun lowerVolume() {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // ADJUST_MUTE for adjustStreamVolume exists from API 23, hence the version check; below it
        // the volume is set to 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0)
        } else { audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0) }
    }
    // Both start paths reset brightness to 255 and dimming to true before starting the thread, so
    // each fade begins at full alpha heading down.
    private fun setLumosActive(active: Boolean) { if (active) {
        setKeepScreenOn(true); setScreenBrightness(HIGH_BRIGHTNESS); fullscreen_content.text = ""; imageView3.visibility = View.VISIBLE
        brightness = 255; this.active = true; setDimming(true); startBrightnessFade() }else {
        fullscreen_content.text = getString(R.string.dummy_content); imageView3.visibility = View.GONE
        // The off path hides imageView3 and clears keep-screen-on and active; the fade thread
        // stops at its next check.
        this.active = false; setKeepScreenOn(false); setScreenBrightness(SYSTEM_BRIGHTNESS) } }
    // Differs from setLumosActive only in starting the fast fade.
    private fun setLumosMaxActive(active: Boolean) { if (active) {
        setKeepScreenOn(true); setScreenBrightness(HIGH_BRIGHTNESS); fullscreen_content.text = ""; imageView3.visibility = View.VISIBLE
        brightness = 255; this.active = true; setDimming(true); startFastBrightnessFade()}else {
        fullscreen_content.text = getString(R.string.dummy_content); imageView3.visibility = View.GONE
        this.active = false; setKeepScreenOn(false); setScreenBrightness(SYSTEM_BRIGHTNESS) } }
    private fun setKeepScreenOn(allowScreenOn: Boolean) { if (allowScreenOn) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    // Does nothing once the recognizer is null after onDestroy.
    private fun setListening(allow: Boolean) { if (speechRecognizer != null) { if (allow) { speechRecognizer!!.startListening(recognizerIntent) } else { speechRecognizer!!.stopListening() } } }
    private fun hasFlashSupport(): Boolean { return applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) }
    // Takes a code, not a level: HIGH forces full, LOW forces off, SYSTEM removes the override;
    // any other value leaves it unchanged. The attributes must be reassigned to the window to take
    // effect.
    private fun setScreenBrightness(brightnessLevel: Int) { val layoutParams = window.attributes
        when (brightnessLevel) { HIGH_BRIGHTNESS -> layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL; LOW_BRIGHTNESS -> layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF; SYSTEM_BRIGHTNESS -> layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
        window.attributes = layoutParams }
    // Drops a pending hide before posting, so repeated calls restart the delay.
    private fun delayedHide(delayMillis: Int) { handler.removeCallbacks(mHideRunnable); handler.postDelayed(mHideRunnable, delayMillis.toLong()) }
    fun getBrightness(): Int { return brightness }
    fun isActive(): Boolean {return active} //for thread check
    fun setDimming(status: Boolean) { dimming = status }
    // With dimming true, 255 steps to 240, 225, ... 120 in 9 steps; the guard allows 120 but not
    // 105, and if a step down would fall below 115 it steps up instead. Each step sends an empty
    // message so mHandler repaints imageView3.
    fun dimStep() { if (brightness - 15 >= 115 && dimming) { brightness-=15 } else if (brightness+15<=255) { brightness+=15 }; mHandler.sendMessage(mHandler.obtainMessage()) }
    //---------------------------------------------------------------------------------------------
    override fun onReadyForSpeech(params: Bundle) { }
    override fun onBeginningOfSpeech() { }
    // Logs every input level change.
    override fun onRmsChanged(rmsdB: Float) { Log.i(appTag, "onRmsChanged: $rmsdB") }
    override fun onBufferReceived(buffer: ByteArray) { }
    override fun onEndOfSpeech() { Log.i(appTag, "onEndOfSpeech");
        // Restarts listening 1 s after speech ends, on a new Handler bound to the looper running
        // this callback.
        Handler().postDelayed(object : Runnable { override fun run() { setListening(true) } }, 1000)  }
    // Any recognizer error also starts listening again: at once, or 1 s later when the permission
    // is missing or the recognizer is busy, as those would fail again at once.
    override fun onError(error: Int) { val errorMessage = getErrorMessage(error)
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
            handler.postDelayed(object : Runnable { override fun run() { setListening(true) } }, 1000) } else { setListening(true) } }
    override fun onResults(results: Bundle) {
        // Candidates come best first; up to 3 were requested.
        val mMatch = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)!!
        var text = ""
        // Each candidate first forces full brightness; a non-matching one drops back to system
        // level, and the first matching command ends the loop. Comparisons are exact and
        // case-sensitive, so "Lumos" matches nothing.
        for (result in mMatch) { setScreenBrightness(HIGH_BRIGHTNESS); text += result + "\n"
            if ("lumos" == result || "lumus" == result || "lu'mus" == result) { activateLumos(); break
            }else if ("lumos maxima" == result || "lumosmaxima" == result) { activateLumosMaxima(); break
            }else if ("nox" == result || "knox" == result || "notes" == result) { deactivateLumos(); break
            }else { setScreenBrightness(SYSTEM_BRIGHTNESS) } }
        // Always restarts listening, keeping the recognition loop running.
        setListening(true) }
    override fun onPartialResults(partialResults: Bundle) { }
    override fun onEvent(eventType: Int, params: Bundle) { }
    //---------------------------------------------------------------------------------------------
    companion object {
        /**
         * Delay in ms between hiding or showing the controls and applying the system-UI change.
         */
        private const val UI_ANIMATION_DELAY = 30
        /**
         * Codes for setScreenBrightness, not brightness values.
         */
        private const val SYSTEM_BRIGHTNESS = 3
        private const val HIGH_BRIGHTNESS = 1
        private const val LOW_BRIGHTNESS = 2
    }
}
