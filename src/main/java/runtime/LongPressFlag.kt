package runtime

/** Set once a long press has fired, so the touch-up that ends it is not also a tap. */
class LongPressFlag {
    var triggered = false
}
