package vip.ylyw.crmapi.views.textview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView drawn with the icon font from assets, so its text holds icon glyphs.
 */
class IconFontTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        // The first view reads iconfont.ttf and keeps the typeface; later views reuse it instead
        // of reading the asset again.
        typeface = iconFont ?: Typeface.createFromAsset(context.assets, "iconfont.ttf").also { iconFont = it }
    }

    companion object {
        /**
         * Loaded from assets once, for every icon view.
         */
        private var iconFont: Typeface? = null
    }
}
