package typeface

import android.graphics.Typeface

/** Told once a requested typeface is ready. */
interface TypefaceCallback {
    fun onTypefaceReady(typeface: Typeface)
}
