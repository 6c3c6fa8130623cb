/*
 * Static helpers, callable from Java through @JvmStatic, for checking screen size and sizing a
 * window.
 */
package util

import android.content.res.Configuration
import android.view.View
import android.view.Window
import com.zalsabex.sdk.SdkFacade

object SdkUtils {
    /** True on screens of the large size class or above. */
    @JvmStatic
    fun isLargeScreen(): Boolean {
        // Masking keeps only the size bits, so both large and xlarge screens pass the >= test.
        val layout = SdkFacade.getAppContext().resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /** Sizes the window to the view it holds. */
    @JvmStatic
    fun attachWindow(window: Window, view: View) {
        // The view's own layout params are copied, including MATCH_PARENT or WRAP_CONTENT, so the
        // view must already have layout params.
        window.setLayout(view.layoutParams.width, view.layoutParams.height)
    }
}
