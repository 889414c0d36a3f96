package window

import androidx.core.util.Consumer
import layout.LayoutInfo

/** Hands each new window layout to its consumer. */
class LayoutInfoListener(val consumer: Consumer<LayoutInfo>)
