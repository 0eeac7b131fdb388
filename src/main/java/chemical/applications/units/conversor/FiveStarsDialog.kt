/*
 * Decides when to show a star-rating prompt and builds it as a dialog. rateUs(Context, Boolean)
 * counts launches and the first-launch time in the "apprater" preferences. It opens the dialog
 * once five launches are reached, unless a button has set "dontshowagain". The dialog overload
 * reads and writes through the object's prefs and prefEditor fields, so the first overload must
 * set those before it runs. The dialog and its views sit in shared fields until dismissal clears
 * them.
 */
package chemical.applications.units.conversor

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RatingBar.OnRatingBarChangeListener

object FiveStarsDialog {

    var DI: Dialog? = null
    var B1: Button? = null
    var B2: Button? = null
    var B3: Button? = null
    var RB1: RatingBar? = null
    var IV1: ImageView? = null
    var prefs: SharedPreferences? = null
    var prefEditor: SharedPreferences.Editor? = null

    private const val LAUNCHES_UNTIL_PROMPT = 5
    private const val DAYS_UNTIL_PROMPT = 0
    private const val APP_PNAME = "chemical.applications.units.conversor"

    val GF = GeneralFunctions()

    fun rateUs(mContext: Context, force: Boolean) {

        prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        prefEditor = prefs!!.edit()

        // A forced prompt skips the counters and the "dontshowagain" flag, and writes nothing
        // here.
        if (force) {
            rateUs(mContext, prefEditor)
            return
        }

        if (prefs!!.getBoolean("dontshowagain", false)) return

        // A stored count of 4 becomes 5 here, which meets LAUNCHES_UNTIL_PROMPT.
        val launch_count: Long = prefs!!.getLong("launch_count", 0) + 1
        prefEditor!!.putLong("launch_count", launch_count)

        var date_firstLaunch: Long = prefs!!.getLong("date_firstlaunch", 0)
        // Zero marks that no first launch is recorded; the "maybe" button writes zero back, so the
        // clock restarts.
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            prefEditor!!.putLong("date_firstlaunch", date_firstLaunch)
        }

        // The day threshold is added to milliseconds unchanged; at 0 this test holds whenever the
        // clock has not gone back, so only the launch count decides.
        if (launch_count >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= date_firstLaunch + DAYS_UNTIL_PROMPT) rateUs(mContext, prefEditor)

        // The count is committed even when the dialog opens, so each call counts one launch.
        prefEditor!!.commit()
    }

    fun rateUs(mContext: Context, editor: SharedPreferences.Editor?) {
        DI = Dialog(mContext)
        DI!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        DI!!.setCancelable(true)
        DI!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        DI!!.setContentView(R.layout.rate)
        B1 = DI!!.findViewById(R.id.no)
        B2 = DI!!.findViewById(R.id.maybe)
        B3 = DI!!.findViewById(R.id.ok)
        RB1 = DI!!.findViewById(R.id.RB1)
        IV1 = DI!!.findViewById(R.id.IV1)

        // Shows the last rating saved by the change listener below, or zero stars.
        RB1!!.rating = prefs!!.getFloat("internal_rate", 0.0f)

        B1!!.setOnClickListener {
            // Only the editor's nullness matters here; the write itself goes through the shared
            // prefEditor.
            if (editor != null) {
                prefEditor!!.putBoolean("dontshowagain", true)
                prefEditor!!.commit()
            }
            DI!!.dismiss()
        }
        B2!!.setOnClickListener {
            // Zeroing both counters means five more launches before the next prompt.
            prefEditor!!.putLong("launch_count", 0)
            prefEditor!!.putLong("date_firstlaunch", 0)
            prefEditor!!.putBoolean("dontshowagain", false)
            prefEditor!!.apply()
            DI!!.dismiss()
        }
        B3!!.setOnClickListener {
            if (editor != null) {
                prefEditor!!.putBoolean("dontshowagain", true)
                prefEditor!!.commit()
            }
            // Without an app for store links only the dialog closes.
            try {
                mContext.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + APP_PNAME)
                    )
                )
            } catch (e: ActivityNotFoundException) {
            }
            DI!!.dismiss()
        }
        // Every change of stars is saved at once, so reopening the dialog restores it.
        RB1!!.onRatingBarChangeListener = OnRatingBarChangeListener { _, _, _ ->
            prefEditor!!.putFloat("internal_rate", RB1!!.rating)
            prefEditor!!.apply()
        }

        setIV1(mContext)
        DI!!.show()
    }

    private fun setIV1(mContext: Context) {
        val optionsPrefs = mContext.getSharedPreferences("options", Context.MODE_PRIVATE)
        val currentColor = optionsPrefs.getString("theme_color", "red").toString()
        IV1!!.setImageDrawable(Theme.getLogo(mContext, currentColor))
        val spin = GF.spinView(IV1!!)
        val shown = DI
        // The spin never ends by itself: it stops with the dialog, and the fields let go of the
        // dialog unless a newer one already holds them.
        DI!!.setOnDismissListener {
            spin.cancel()
            if (DI === shown) { DI = null; B1 = null; B2 = null; B3 = null; RB1 = null; IV1 = null }
        }
    }
}
