/*
 * Starts MainActivity under Robolectric. The first test checks that the saved colour and style
 * pick the activity theme. It also checks that each drawer item shows its fragment in the
 * NavHostFragment and sets the action bar title to the menu item's title. Last, it checks that a
 * screen's menu button opens the drawer. The second test builds Header, TitleSeparator and
 * ValueAndUnit directly, either with no attributes or with only decimals, and checks their
 * fallbacks and set_Title.
 */
package chemical.applications.units.conversor

import android.os.Looper
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithTheSavedThemeAndEachDrawerItemShowsItsScreen() {
        // theme_color "mint" with theme_style 1 must give AppTheme_Dark_Mint.
        prefs("options").edit()
            .putString("theme_color", "mint").putInt("theme_style", 1).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val theme = shadowOf(activity).callGetThemeResId()
        assertEquals(R.style.AppTheme_Dark_Mint, theme)

        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Home comes last, so the loop ends back on the start screen.
        val screens = listOf(
            R.id.nav_table to Table::class.java, R.id.nav_measures to Measures::class.java,
            R.id.nav_units to Units::class.java, R.id.nav_settings to Settings::class.java,
            R.id.nav_premium to Premium::class.java, R.id.nav_apps to Apps::class.java,
            R.id.nav_about to About::class.java, R.id.nav_home to Home::class.java
        )
        assertTrue(navHost.childFragmentManager.primaryNavigationFragment is Home)
        for ((id, screen) in screens) {
            assertTrue(menu.performIdentifierAction(id, 0))
            idle()
            val shown = navHost.childFragmentManager.primaryNavigationFragment
            assertTrue("$id shows $shown", screen.isInstance(shown))
            // The action bar title must equal the menu item's title for every screen.
            assertEquals(menu.findItem(id).title.toString(), activity.supportActionBar?.title.toString())
        }

        // the menu button of a screen opens the drawer
        navHost.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById<android.view.View>(R.id.B1).performClick()
        // the drawer slides in as it is drawn
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888))
        // Sixty steps of 20 ms advance the clock by 1.2 s and redraw the window at each step; the
        // drawer must be fully open afterwards.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            activity.window.decorView.draw(canvas)
        }
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(android.view.Gravity.START))
    }

    @Test
    fun titlesAndUnitsLeftOutOfALayoutOrSetFromCodeStillShow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An attribute set that holds only decimals = 3 leaves both title and units unset.
        val noTitleNorUnits = Robolectric.buildAttributeSet().addAttribute(R.attr.decimals, "3").build()
        assertEquals("", Header(activity).findViewById<TextView>(R.id.h_TV1).text.toString())
        assertEquals("", TitleSeparator(activity, noTitleNorUnits).findViewById<TextView>(R.id.TV1).text.toString())
        val separator = TitleSeparator(activity)
        separator.set_Title("Units")
        assertEquals("Units", separator.findViewById<TextView>(R.id.TV1).text.toString())
        // With no unit attribute, ValueAndUnit falls back to cm² as its input unit.
        assertEquals("cm²", ValueAndUnit(activity, noTitleNorUnits).inputunit)
    }
}
