package chemical.applications.units.conversor

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

class AppButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    lateinit var sa: TypedArray
    private val GF = GeneralFunctions()
    private var style: String? = ""
    private var title: String? = ""
    private var appPackage: String? = ""
    private var IV1: ImageView? = null
    private var LL1: LinearLayout? = null
    private var TV1: TextView? = null
    private var B1: Button? = null
    private var B2: Button? = null
    private var B3: Button? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.app_button, this, true)

        // When the view is built without attributes, all three strings stay empty. The style!!
        // then passes an empty string to Theme.getLogo.
        attrs?.let {
            sa = context.obtainStyledAttributes(it, R.styleable.AppButton, 0, 0)
            // attribute indices within R.styleable.AppButton
            style = sa.getString(1)
            title = sa.getString(2)
            appPackage = sa.getString(0)
            // recycle releases the TypedArray, so it has to come after the last read.
            sa.recycle()
        }

        IV1 = findViewById(R.id.shape)

        LL1 = findViewById(R.id.test)
        TV1 = findViewById(R.id.app_title)

        B1 = findViewById(R.id.app_download)
        B2 = findViewById(R.id.app_rate)
        B3 = findViewById(R.id.app_share)

        IV1!!.setImageDrawable(Theme.getLogo(context, style!!))
        TV1!!.text = title

        GF.spinView(IV1!!)

        IV1!!.setOnClickListener {
            // The bounce targets the icon's parent. The layout must place the icon directly inside
            // a RelativeLayout, or this cast throws ClassCastException.
            GF.bounceButtonC(IV1!!.parent as RelativeLayout)
        }
        B1!!.setOnClickListener {
            GF.bounceButtonC(B1!!)
            goApp(appPackage!!)
        }
        B2!!.setOnClickListener {
            GF.bounceButtonC(B2!!)
            goApp(appPackage!!)
        }
        B3!!.setOnClickListener {
            GF.bounceButtonC(B3!!)
            shareApp(title!!,appPackage!!)
        }
    }

    private fun goApp(appPackage: String) {
        val url = "market://details?id=chemical.applications.$appPackage"

        // Without an app for store links the tap does nothing, as in shareApp.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
        }
    }

    private fun shareApp(appTitle: String, appPackage: String) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, appTitle)
            // The shared text is a newline, the recommend_app string, a blank line, then the store
            // URL ending in the suffix.
            shareIntent.putExtra(Intent.EXTRA_TEXT, "\n" + context.getString(R.string.recommend_app) + "\n\nhttps://play.google.com/store/apps/details?id=chemical.applications." + appPackage.trimIndent())
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.choose_one)))
        } catch (e: Exception) {
        }
    }
}
