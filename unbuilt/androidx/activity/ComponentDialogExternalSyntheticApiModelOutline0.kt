/*
 * Static helpers that each wrap one Android framework call: a constructor, a cast, a property read
 * or a property write. Apart from the empty m_3, each method is a single expression that keeps no
 * state, so the calls can be made in any order.
 */
package androidx.activity

import android.app.Notification
import android.app.NotificationChannel
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    // Intentionally empty.
    @JvmStatic
    fun m_3() {
    }

    @JvmStatic
    fun m(): Notification.ProgressStyle = Notification.ProgressStyle()

    /**
     * Null passes through as null, and any other object that is not an OnBackInvokedCallback
     * throws ClassCastException.
     */
    @JvmStatic
    fun m(o: Any?): OnBackInvokedCallback? = o as OnBackInvokedCallback?

    @JvmStatic
    fun m(dialog: ComponentDialog): OnBackInvokedDispatcher = dialog.onBackInvokedDispatcher

    @JvmStatic
    fun m(context: Context, id: String): ShortcutInfo.Builder = ShortcutInfo.Builder(context, id)

    @JvmStatic
    fun m(context: Context, tag: String, sessionInfo: Bundle?): MediaSession =
        MediaSession(context, tag, sessionInfo)

    @JvmStatic
    fun m_2(): InspectionCompanion.UninitializedPropertyMapException =
        InspectionCompanion.UninitializedPropertyMapException()

    /**
     * Writes the colour mode into the given Configuration in place and returns nothing, so the
     * caller sees the change on its own object.
     */
    @JvmStatic
    fun m(m: Configuration, colorMode: Int) {
        m.colorMode = colorMode
    }

    @JvmStatic
    fun m(tag: String, name: CharSequence, importance: Int): NotificationChannel? =
        NotificationChannel(tag, name, importance)

    /**
     * Like the Configuration setter, this changes only the params object that is passed in.
     */
    @JvmStatic
    fun m(m: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        m.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun m(work: Intent): JobWorkItem? = JobWorkItem(work)
}
