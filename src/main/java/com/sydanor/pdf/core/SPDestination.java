package com.sydanor.pdf.core;

/**
 * A class indicating a place in a document (a combination
 * of page index, and position in the page)
 * other abstractions can use to direct the application
 * to jump to a specific page, and optionally scroll to
 * a specific offset in the page.
 */

public final class SPDestination {

    /**
     * Sentinel for a coordinate or zoom that the viewer should leave at its default; being a
     * non-final static, any code can reassign it.
     */
    public static float DEST_USE_DEFAULT = -999999;

    /**
     * The order of these constants matters: getType returns the native value, which is compared
     * against the ordinal of these constants.
     */
    public enum ActionType {

        /**
         * Unknown type.
         */
        NONE,
        /**
         * Go to a destination in the current document.
         */
        GOTO,
        /**
         * Open a web link.
         */
        URI,
        /**
         * Launch an application, or open or print a document.
         */
        LAUNCH,
        /**
         * Execute an action predefined by the viewer application.
         */
        NAMED,
        /**
         * Go to a destination in another document.
         */
        GOTOR
    }

    private long mDestHandle;

    private final static String LOG_TAG = "SPDestination";

    /**
     * Constructor from native destination
     *
     * @param handle
     */
    public SPDestination(long handle) {
        mDestHandle = handle;
    }

    /**
     * Get the 0-based index of the page to which the destination jumps.
     *
     * @return The 0-based index of the page.
     */
    public int getGotoPageIndex() {
        return nativeDestGotoPage(mDestHandle);
    }

    /**
     * Get the view of the page, to which the destination jumps.
     *
     * @return The view rect.
     */
    public SPRect getGotoPageRect() {
        // The native call fills the four slots in place; if it writes nothing, the rect comes back
        // as all zeros.
        float rect[] = new float[4];
        nativeDestGotoPageRect(mDestHandle,rect);
        return new SPRect(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Get the zoom value of page, to which the destination jumps.
     *
     * @return The zoom value.
     */
    public float getGotoPageZoom() {
        return nativeDestGotoPageZoom(mDestHandle);
    }

    /**
     * Get destination's type.
     *
     * @return The value of <code>SPDestination.ActionType</code>.
     * @see SPDestination.ActionType
     */
    public int getType() {
        // Returns a raw int, not an ActionType; map it with ActionType.values()[type] after
        // checking the range.
        return nativeDestGetType(mDestHandle);
    }

    /**
     * Get the relative page index, to which the destination jumps.
     *
     * @param destHandle A destination handle.
     * @return The 0-based index of the page.
     */

    public native int nativeDestGotoPage(long destHandle);

    /**
     * Get the view rect of page, to which the destination jumps.
     *
     * @param destHandle A destination handle.
     * @param rect Receives the four rect values.
     */
    public native long nativeDestGotoPageRect(long destHandle, float rect[]);

    /**
     * Get the zoom value of page, to which the destination jumps.
     *
     * @param destHandle A destination handle.
     * @return The zoom value.
     */
    public native float nativeDestGotoPageZoom(long destHandle);

    /**
     * Get the type of the destination in native bookmark.
     *
     * @param destHandle A destination handle.
     * @return The ordinal of a <code>SPDestination.ActionType</code> value.
     */
    public native int nativeDestGetType(long destHandle);
}
