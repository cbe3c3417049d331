/*
 * Launches the app the way a phone's launcher would and prints what appears on screen. It first
 * gives Robolectric's device a camera and the flash feature. It then asks the package manager for
 * the package's one launcher activity and builds that activity from the launcher intent. Finally
 * it prints the action bar title, the screen text, the control buttons and the latest dialog,
 * advances the main looper 100 ms, and prints whether the action bar and controls are still shown.
 */
package com.tw.evsanix.K_Lumos

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The app's start (README): Robolectric's device opens the manifest's launcher activity as a
 * phone's launcher would, and its screen is printed. Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchLumos {
    @Test fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // A phone's back camera with its flash, which Robolectric's device lacks.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Both the camera and the feature are in place before the activity is built, so its
        // startup code already sees them.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one launcher activity matches this package, so a manifest
        // with none or with two fails here.
        val entry = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        // Naming the class makes the intent explicit, like the intent a launcher sends.
        launch.setClassName(entry.packageName, entry.name)
        // setup() runs the activity through create, start and resume; the cast throws if the
        // launcher entry is not LumosActivity.
        val activity = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity::class.java), launch).setup().get() as LumosActivity
        val screen = activity.findViewById<TextView>(R.id.fullscreen_content)!!
        val controls = activity.findViewById<ViewGroup>(R.id.fullscreen_content_controls)!!
        println("Launched ${entry.name}")
        println("Action bar: \"${activity.supportActionBar?.title}\"  Screen: \"${screen.text}\"")
        println("Buttons: " + (0 until controls.childCount).map { (controls.getChildAt(it) as TextView).text })
        // The cast throws if no AlertDialog has been shown during startup.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        println("Dialog: " + (dialog.findViewById<TextView>(android.R.id.message)?.text) + " " +
            listOf(-2, -1, -3).map { dialog.getButton(it).text })
        // Only tasks due within the next 100 ms on the main looper run here, so the last line
        // shows the state after any hide posted at startup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        println("After 100 ms: action bar shown ${activity.supportActionBar?.isShowing}, controls shown ${controls.visibility == View.VISIBLE}")
    }
}
