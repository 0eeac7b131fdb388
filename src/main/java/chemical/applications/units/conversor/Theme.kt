/*
 * Reads the saved colour key and style numbers from the "options" preferences and turns them into
 * style resources, launcher icon components and drawables. onActivityCreateSetTheme and
 * getActiveTheme read the same keys. Both choose a Light style when theme_style is 0 and a Dark
 * style otherwise, and both fall back to Red for an unknown colour. changeToTheme reads the colour
 * and icon style, switches the enabled launcher component through setIconStyle and setIcon, then
 * finishes the activity and starts a fresh copy of it. That new copy is what picks up the saved
 * theme. getTheme and getThemeName convert between colour keys and Light style ids only, with no
 * preference access.
 */
package chemical.applications.units.conversor

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * The object holds no fields, so each method that reads preferences rereads them on every call and
 * sees the latest saved values.
 */
object Theme {
    /**
     * setIcon appends each constant's name to the package name to build a component class name, so
     * renaming a constant changes which component gets toggled. setIconStyle uses the C constants
     * for icon style 0 and the PT constants for icon style 1.
     */
    enum class IconColour {
        CAquaGreen,
        CBlue,
        CBrown,
        CCian,
        CDeepBlue,
        CCherry,
        CGray,
        CGrayBlue,
        CGreen,
        CMint,
        COrange,
        CPink,
        CPurple,
        CRed,
        CYellow,
        PTAquaGreen,
        PTBlue,
        PTBrown,
        PTCian,
        PTDeepBlue,
        PTCherry,
        PTGray,
        PTGrayBlue,
        PTGreen,
        PTMint,
        PTOrange,
        PTPink,
        PTPurple,
        PTRed,
        PTYellow
    }

    /**
     * Applies the saved theme colour and style to the activity.
     */
    fun onActivityCreateSetTheme(activity: Activity) {
        // The "options" file and the "theme_color" and "theme_style" keys are read the same way in
        // getActiveTheme and changeToTheme, so all three must change together if a key is renamed.
        val prefs = activity.getSharedPreferences("options", Context.MODE_PRIVATE)
        // The "red" default applies only when the key is absent. toString gives a non-null String,
        // and any value not matched below, for example "teal", lands in the else branch.
        val colour = prefs.getString("theme_color", "red").toString()
        // Only 0 selects the Light styles; any other stored number, such as 1 or 2, selects Dark.
        val style = prefs.getInt("theme_style", 0)
        // setTheme only affects views inflated after it, so this is meant to run before the
        // activity inflates its layout.
        if (style == 0) {
            // An unknown key falls to Light Red, the same result as the explicit "red" case.
            when (colour) {
                "deep_blue" -> activity.setTheme(R.style.AppTheme_Light_DeepBlue)
                "cherry" -> activity.setTheme(R.style.AppTheme_Light_Cherry)
                "orange" -> activity.setTheme(R.style.AppTheme_Light_Orange)
                "purple" -> activity.setTheme(R.style.AppTheme_Light_Purple)
                "gray_blue" -> activity.setTheme(R.style.AppTheme_Light_GrayBlue)
                "yellow" -> activity.setTheme(R.style.AppTheme_Light_Yellow)
                "red" -> activity.setTheme(R.style.AppTheme_Light_Red)
                "blue" -> activity.setTheme(R.style.AppTheme_Light_Blue)
                "cian" -> activity.setTheme(R.style.AppTheme_Light_Cian)
                "gray" -> activity.setTheme(R.style.AppTheme_Light_Gray)
                "mint" -> activity.setTheme(R.style.AppTheme_Light_Mint)
                "pink" -> activity.setTheme(R.style.AppTheme_Light_Pink)
                "brown" -> activity.setTheme(R.style.AppTheme_Light_Brown)
                "green" -> activity.setTheme(R.style.AppTheme_Light_Green)
                "aqua_green" -> activity.setTheme(R.style.AppTheme_Light_AquaGreen)
                else -> activity.setTheme(R.style.AppTheme_Light_Red)
            }
        } else {
            // The Dark branch mirrors the Light one case for case, including the Red fallback, so
            // a colour added to one branch needs adding to the other.
            when (colour) {
                "deep_blue" -> activity.setTheme(R.style.AppTheme_Dark_DeepBlue)
                "cherry" -> activity.setTheme(R.style.AppTheme_Dark_Cherry)
                "orange" -> activity.setTheme(R.style.AppTheme_Dark_Orange)
                "purple" -> activity.setTheme(R.style.AppTheme_Dark_Purple)
                "gray_blue" -> activity.setTheme(R.style.AppTheme_Dark_GrayBlue)
                "yellow" -> activity.setTheme(R.style.AppTheme_Dark_Yellow)
                "red" -> activity.setTheme(R.style.AppTheme_Dark_Red)
                "blue" -> activity.setTheme(R.style.AppTheme_Dark_Blue)
                "cian" -> activity.setTheme(R.style.AppTheme_Dark_Cian)
                "gray" -> activity.setTheme(R.style.AppTheme_Dark_Gray)
                "mint" -> activity.setTheme(R.style.AppTheme_Dark_Mint)
                "pink" -> activity.setTheme(R.style.AppTheme_Dark_Pink)
                "brown" -> activity.setTheme(R.style.AppTheme_Dark_Brown)
                "green" -> activity.setTheme(R.style.AppTheme_Dark_Green)
                "aqua_green" -> activity.setTheme(R.style.AppTheme_Dark_AquaGreen)
                else -> activity.setTheme(R.style.AppTheme_Dark_Red)
            }
        }
    }

    /**
     * This resolves exactly as onActivityCreateSetTheme does but returns the style id instead of
     * applying it, so the two mappings must stay in step.
     */
    fun getActiveTheme(context: Context): Int {
        val prefs = context.getSharedPreferences("options", Context.MODE_PRIVATE)
        val colour = prefs.getString("theme_color", "red").toString()
        val style = prefs.getInt("theme_style", 0)
        // The Light branch has no "red" case, but the else branch gives AppTheme_Light_Red, so
        // "red" still maps to the same style as in onActivityCreateSetTheme.
        return if (style == 0) {
            when (colour) {
                "deep_blue" -> R.style.AppTheme_Light_DeepBlue
                "cherry" -> R.style.AppTheme_Light_Cherry
                "orange" -> R.style.AppTheme_Light_Orange
                "purple" -> R.style.AppTheme_Light_Purple
                "gray_blue" -> R.style.AppTheme_Light_GrayBlue
                "yellow" -> R.style.AppTheme_Light_Yellow
                "blue" -> R.style.AppTheme_Light_Blue
                "cian" -> R.style.AppTheme_Light_Cian
                "gray" -> R.style.AppTheme_Light_Gray
                "mint" -> R.style.AppTheme_Light_Mint
                "pink" -> R.style.AppTheme_Light_Pink
                "brown" -> R.style.AppTheme_Light_Brown
                "green" -> R.style.AppTheme_Light_Green
                "aqua_green" -> R.style.AppTheme_Light_AquaGreen
                else -> R.style.AppTheme_Light_Red
            }
        } else {
            // This matches the Dark branch of onActivityCreateSetTheme, with "red" and unknown
            // keys both giving AppTheme_Dark_Red.
            when (colour) {
                "deep_blue" -> R.style.AppTheme_Dark_DeepBlue
                "cherry" -> R.style.AppTheme_Dark_Cherry
                "orange" -> R.style.AppTheme_Dark_Orange
                "purple" -> R.style.AppTheme_Dark_Purple
                "gray_blue" -> R.style.AppTheme_Dark_GrayBlue
                "yellow" -> R.style.AppTheme_Dark_Yellow
                "red" -> R.style.AppTheme_Dark_Red
                "blue" -> R.style.AppTheme_Dark_Blue
                "cian" -> R.style.AppTheme_Dark_Cian
                "gray" -> R.style.AppTheme_Dark_Gray
                "mint" -> R.style.AppTheme_Dark_Mint
                "pink" -> R.style.AppTheme_Dark_Pink
                "brown" -> R.style.AppTheme_Dark_Brown
                "green" -> R.style.AppTheme_Dark_Green
                "aqua_green" -> R.style.AppTheme_Dark_AquaGreen
                else -> R.style.AppTheme_Dark_Red
            }
        }
    }

    /**
     * Must be used to update the app icon style and reload the activity with the saved theme.
     */
    fun changeToTheme(activity: Activity) {
        // The colour is read here rather than passed in, so callers must save the new preference
        // before calling this method.
        val prefs = activity.getSharedPreferences("options", Context.MODE_PRIVATE)
        val colour = prefs.getString("theme_color", "red").toString()
        // The icon style defaults to 1, the PT family, while theme_style defaults to 0. With no
        // saved values this gives a Light Red theme with the PT Red icon.
        val iconStyle = prefs.getInt("theme_icon", 1)
        // The launcher component is switched before the activity goes away, while the activity can
        // still serve as the context for the package manager call.
        setIconStyle(activity, iconStyle, colour)
        // finish followed by startActivity for the same class replaces this instance, and the new
        // instance goes through creation again and can apply the saved style.
        activity.finish()
        // The new Intent names only the activity class, so extras from the current intent are not
        // carried over.
        activity.startActivity(Intent(activity, activity.javaClass))
    }

    /**
     * Icon style 0 picks a C constant and style 1 a PT constant. Any other style matches neither
     * branch, so no component is changed. An unknown colour falls back to Blue here, while the
     * theme methods fall back to Red.
     */
    fun setIconStyle(activity: Activity, style: Int, theme: String) {
        when (style) {
            0 -> when (theme) {
                "deep_blue" -> setIcon(activity, IconColour.CDeepBlue)
                "cherry" -> setIcon(activity, IconColour.CCherry)
                "orange" -> setIcon(activity, IconColour.COrange)
                "purple" -> setIcon(activity, IconColour.CPurple)
                "gray_blue" -> setIcon(activity, IconColour.CGrayBlue)
                "yellow" -> setIcon(activity, IconColour.CYellow)
                "red" -> setIcon(activity, IconColour.CRed)
                "blue" -> setIcon(activity, IconColour.CBlue)
                "cian" -> setIcon(activity, IconColour.CCian)
                "gray" -> setIcon(activity, IconColour.CGray)
                "mint" -> setIcon(activity, IconColour.CMint)
                "pink" -> setIcon(activity, IconColour.CPink)
                "brown" -> setIcon(activity, IconColour.CBrown)
                "green" -> setIcon(activity, IconColour.CGreen)
                "aqua_green" -> setIcon(activity, IconColour.CAquaGreen)
                else -> setIcon(activity, IconColour.CBlue)
            }
            1 -> when (theme) {
                "deep_blue" -> setIcon(activity, IconColour.PTDeepBlue)
                "cherry" -> setIcon(activity, IconColour.PTCherry)
                "orange" -> setIcon(activity, IconColour.PTOrange)
                "purple" -> setIcon(activity, IconColour.PTPurple)
                "gray_blue" -> setIcon(activity, IconColour.PTGrayBlue)
                "yellow" -> setIcon(activity, IconColour.PTYellow)
                "red" -> setIcon(activity, IconColour.PTRed)
                "blue" -> setIcon(activity, IconColour.PTBlue)
                "cian" -> setIcon(activity, IconColour.PTCian)
                "gray" -> setIcon(activity, IconColour.PTGray)
                "mint" -> setIcon(activity, IconColour.PTMint)
                "pink" -> setIcon(activity, IconColour.PTPink)
                "brown" -> setIcon(activity, IconColour.PTBrown)
                "green" -> setIcon(activity, IconColour.PTGreen)
                "aqua_green" -> setIcon(activity, IconColour.PTAquaGreen)
                else -> setIcon(activity, IconColour.PTBlue)
            }
        }
    }

    /**
     * The loop visits every IconColour constant, enabling the target and asking for each other one
     * to be disabled. For example, for PTMint all 29 other constants are set to disabled. The flag
     * DONT_KILL_APP asks the system not to stop the app's process while the components change.
     */
    private fun setIcon(activity: Activity, targetColour: IconColour) {
        for (colour in IconColour.values()) {
            // The state is chosen per constant by comparing with the target, so a single loop both
            // turns on the new icon and turns off the previous one.
            val state: Int = if (colour == targetColour)
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            // An exception for one component is caught and dropped, so the loop still goes on to
            // the remaining constants. No error reaches the caller.
            try {
                // The component name is the package plus "." plus the constant name. For example,
                // CRed gives "chemical.applications.units.conversor.CRed" inside package
                // "chemical.applications.units.conversor".
                activity.packageManager.setComponentEnabledSetting(
                    ComponentName(
                        "chemical.applications.units.conversor",
                        "chemical.applications.units.conversor." + colour.name
                    ),
                    state,
                    PackageManager.DONT_KILL_APP
                )
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * This maps a colour key straight to its ic_c drawable without reading preferences, and an
     * unknown key gives the red drawable. The result is nullable because ContextCompat.getDrawable
     * returns a nullable Drawable.
     */
    fun getLogo(context: Context, tc: String): Drawable? {
        return when (tc) {
            "deep_blue" -> ContextCompat.getDrawable(context, R.drawable.ic_c_deep_blue)
            "cherry" -> ContextCompat.getDrawable(context, R.drawable.ic_c_cherry)
            "orange" -> ContextCompat.getDrawable(context, R.drawable.ic_c_orange)
            "purple" -> ContextCompat.getDrawable(context, R.drawable.ic_c_purple)
            "gray_blue" -> ContextCompat.getDrawable(context, R.drawable.ic_c_gray_blue)
            "yellow" -> ContextCompat.getDrawable(context, R.drawable.ic_c_yellow)
            "red" -> ContextCompat.getDrawable(context, R.drawable.ic_c_red)
            "blue" -> ContextCompat.getDrawable(context, R.drawable.ic_c_blue)
            "cian" -> ContextCompat.getDrawable(context, R.drawable.ic_c_cian)
            "gray" -> ContextCompat.getDrawable(context, R.drawable.ic_c_gray)
            "mint" -> ContextCompat.getDrawable(context, R.drawable.ic_c_mint)
            "pink" -> ContextCompat.getDrawable(context, R.drawable.ic_c_pink)
            "brown" -> ContextCompat.getDrawable(context, R.drawable.ic_c_brown)
            "green" -> ContextCompat.getDrawable(context, R.drawable.ic_c_green)
            "aqua_green" -> ContextCompat.getDrawable(context, R.drawable.ic_c_aqua_green)
            else -> ContextCompat.getDrawable(context, R.drawable.ic_c_red)
        }
    }

    /**
     * Style 0 selects the ic_app_c drawables and style 1 the ic_app_pt drawables, and an unknown
     * colour gives the blue drawable of that family. Any other style gives ic_app_pt_blue, whereas
     * setIconStyle changes nothing for such a style.
     */
    fun getAppLogo(context: Context, style: Int, tc: String): Drawable? {
        return when (style) {
            0 -> when (tc) {
                "deep_blue" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_deep_blue)
                "cherry" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_cherry)
                "orange" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_orange)
                "purple" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_purple)
                "gray_blue" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_gray_blue)
                "yellow" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_yellow)
                "red" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_red)
                "blue" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_blue)
                "cian" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_cian)
                "gray" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_gray)
                "mint" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_mint)
                "pink" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_pink)
                "brown" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_brown)
                "green" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_green)
                "aqua_green" -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_aqua_green)
                else -> ContextCompat.getDrawable(context, R.drawable.ic_app_c_blue)
            }
            1 -> when (tc) {
                "deep_blue" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_deep_blue)
                "cherry" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_cherry)
                "orange" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_orange)
                "purple" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_purple)
                "gray_blue" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_gray_blue)
                "yellow" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_yellow)
                "red" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_red)
                "blue" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_blue)
                "cian" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_cian)
                "gray" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_gray)
                "mint" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_mint)
                "pink" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_pink)
                "brown" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_brown)
                "green" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_green)
                "aqua_green" -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_aqua_green)
                else -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_blue)
            }
            else -> ContextCompat.getDrawable(context, R.drawable.ic_app_pt_blue)
        }
    }

    /**
     * This always returns a Light style and ignores both the context and the saved theme_style; an
     * unknown key gives AppTheme_Light_Red.
     */
    fun getTheme(context: Context, tc: String): Int {
        return when (tc) {
            "deep_blue" -> R.style.AppTheme_Light_DeepBlue
            "cherry" -> R.style.AppTheme_Light_Cherry
            "orange" -> R.style.AppTheme_Light_Orange
            "purple" -> R.style.AppTheme_Light_Purple
            "gray_blue" -> R.style.AppTheme_Light_GrayBlue
            "yellow" -> R.style.AppTheme_Light_Yellow
            "blue" -> R.style.AppTheme_Light_Blue
            "cian" -> R.style.AppTheme_Light_Cian
            "gray" -> R.style.AppTheme_Light_Gray
            "mint" -> R.style.AppTheme_Light_Mint
            "pink" -> R.style.AppTheme_Light_Pink
            "brown" -> R.style.AppTheme_Light_Brown
            "green" -> R.style.AppTheme_Light_Green
            "aqua_green" -> R.style.AppTheme_Light_AquaGreen
            else -> R.style.AppTheme_Light_Red
        }
    }

    /**
     * This inverts getTheme for Light ids. For example, getThemeName(context, getTheme(context,
     * "mint")) gives "mint". Any Dark id, such as AppTheme_Dark_Mint, and AppTheme_Light_Red
     * itself, fall to the else branch and give "red".
     */
    fun getThemeName(context: Context, style: Int): String {
        return when (style) {
            R.style.AppTheme_Light_DeepBlue -> "deep_blue"
            R.style.AppTheme_Light_Cherry -> "cherry"
            R.style.AppTheme_Light_Orange -> "orange"
            R.style.AppTheme_Light_Purple -> "purple"
            R.style.AppTheme_Light_GrayBlue -> "gray_blue"
            R.style.AppTheme_Light_Yellow -> "yellow"
            R.style.AppTheme_Light_Blue -> "blue"
            R.style.AppTheme_Light_Cian -> "cian"
            R.style.AppTheme_Light_Gray -> "gray"
            R.style.AppTheme_Light_Mint -> "mint"
            R.style.AppTheme_Light_Pink -> "pink"
            R.style.AppTheme_Light_Brown -> "brown"
            R.style.AppTheme_Light_Green -> "green"
            R.style.AppTheme_Light_AquaGreen -> "aqua_green"
            else -> "red"
        }
    }
}
