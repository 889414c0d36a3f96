package layout

/** The window's layout as last reported to a LayoutInfoListener. */
class LayoutInfo
