/*
 * A text view that draws with the Lato-Black font, loaded from the app's assets folder. Every
 * constructor sets the typeface itself. So the font applies whether the view is built in code or
 * inflated from XML, with or without a default style.
 */
package mobile.codechefamit.pubgcontest.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class LatoBoldTextView : AppCompatTextView {
    constructor(context: Context): super(context){
        typeface = Typeface.createFromAsset(context.assets,"fonts/Lato-Black.ttf")
    }

    constructor(context: Context, attrs: AttributeSet): super(context,attrs){
        typeface = Typeface.createFromAsset(context.assets,"fonts/Lato-Black.ttf")
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle){
        typeface = Typeface.createFromAsset(context.assets,"fonts/Lato-Black.ttf")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

}
