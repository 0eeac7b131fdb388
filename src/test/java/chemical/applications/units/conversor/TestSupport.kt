/*
 * Helpers for Robolectric tests that drive the running app. open() builds MainActivity, drains the
 * main looper, selects a drawer item and returns the fragment the navigation host shows. The
 * helpers that click or navigate call idle() afterwards, because posted work runs only when the
 * looper is drained. all() flattens a view tree, and both pick() and the tests search that list.
 */
package chemical.applications.units.conversor

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs every task queued on the main looper up to now.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun prefs(name: String): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/** Starts MainActivity as Android would and opens the drawer item [item]; returns its fragment. */
fun open(item: Int = R.id.nav_home): Fragment {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle()
    // Home is opened without a menu action; any other item goes through the drawer menu.
    if (item != R.id.nav_home) activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
    idle()
    val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    // Fails with a NullPointerException if the host shows no fragment.
    return host.childFragmentManager.primaryNavigationFragment!!
}

/**
 * Pre-order, depth first: each parent comes before its children, and v itself comes first.
 */
fun all(v: View): List<View> =
    if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Clicks the entry with [label] in the newest dialog (units menu, copy menu, check menu). */
fun pick(label: String) {
    val dialog: Dialog = ShadowDialog.getLatestDialog()
    // Matches the exact text and clicks the first match; throws if no entry has that label.
    all(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()
    idle()
}
