package chemical.applications.units.conversor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would and shows one drawer screen:
 *   mvn -q test -Dtest=StartApp -Dscreen=NAME [-Dkeys=2.5]
 * NAME is home, table, measures, units, settings, premium, apps or about (default home). keys, on
 * home and table, are pressed on the app's keyboard in the first value field. It prints the
 * toolbar title and the texts shown, and saves target/screen-NAME.png. Not a test: a plain
 * `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
class StartApp {
    private val screens = mapOf(
        "home" to R.id.nav_home, "table" to R.id.nav_table, "measures" to R.id.nav_measures,
        "units" to R.id.nav_units, "settings" to R.id.nav_settings, "premium" to R.id.nav_premium,
        "apps" to R.id.nav_apps, "about" to R.id.nav_about
    )

    @Test
    fun start() {
        val screen = System.getProperty("screen")?.ifEmpty { null } ?: "home"
        val id = screens[screen] ?: error("unknown screen $screen: one of ${screens.keys}")
        val activity = open(id).requireActivity() as MainActivity
        val keys = System.getProperty("keys").orEmpty()
        if (keys.isNotEmpty()) {
            val field = all(activity.window.decorView).filterIsInstance<EditText>().first { it.isShown }
            field.performClick()
            idle()
            val keyboard = activity.findViewById<MyKeyboard>(R.id.KB1)
            for (k in keys) {
                all(keyboard).filterIsInstance<Button>().first { it.text.toString() == k.toString() }.performClick()
            }
            idle()
        }
        println("Title: ${activity.supportActionBar?.title}")
        for (v in all(activity.window.decorView)) {
            if (v is TextView && v.isShown && v.text.isNotBlank()) println("  ${v.javaClass.simpleName}: ${v.text}")
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen-$screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.path}")
    }
}
