/*
 * Hosts the drawer-based navigation shell. It goes full screen, applies the stored theme, inflates
 * the layout, and then connects the toolbar and the drawer menu to the controller found in
 * nav_host_fragment. One set of top-level destinations drives both the drawer icon and up
 * navigation. onSupportNavigateUp therefore relies on onCreate having already built
 * appBarConfiguration.
 */
package chemical.applications.units.conversor

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.navigation.NavigationView

class MainActivity : AppCompatActivity() {

    /**
     * This is lateinit and assigned only in onCreate, so reading it before onCreate has run
     * throws.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature and fullscreen flags are set before super.onCreate and
        // setContentView, because window features must be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the inflated views resolve their
        // attributes against it.
        Theme.onActivityCreateSetTheme(this)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration.Builder( //Pass your top level destination ids over here.
            setOf(
                R.id.nav_home,
                R.id.nav_settings,
                R.id.nav_about,
                R.id.nav_apps,
                R.id.nav_measures,
                R.id.nav_units,
                R.id.nav_table,
                R.id.nav_premium
            )
        )
            .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener(AppBarConfiguration.OnNavigateUpListener { false }).build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // The controller handles up first. At a top-level destination it opens the drawer, and
        // only when it reports false is the activity's default handling tried.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

}
