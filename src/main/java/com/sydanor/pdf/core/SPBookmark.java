package com.sydanor.pdf.core;

/**
 * Represents a bookmark, also known as an outline item, of a PDF document.
 */
public final class SPBookmark {
    /**
	 * A handle to the native bookmark. It represents the unique native bookmark
	 * and is used by the native methods.
	 */
    private long mNativeBookmarkHandle;
    
    private final static String LOG_TAG = "SPBookmark";

    /**
     * Constructor of <code>SPBookmark</code>
     * @param handle 		A unique value which represents a native bookmark.
     */
    public SPBookmark(long handle) {

        // The handle is stored as given; a zero handle is not rejected here, so callers should
        // only build instances from nonzero handles.
        mNativeBookmarkHandle = handle;

    }

    /**
     * Get the first-level child bookmark.
     * @return A <code>SPBookmark</code> object, return null if the native handle is 0.
     */
    public SPBookmark getChild() {
        long childNativeBookmarkHandle = nativeBookmarkGetChild(mNativeBookmarkHandle);

        // A zero handle from the native side means there is no child, so null is returned instead
        // of wrapping an empty handle.
        if (childNativeBookmarkHandle != 0) {
            return new SPBookmark(childNativeBookmarkHandle);
        } else {
            return null;
        }
    }

    /**
     * Get the title name of the current bookmark.
     * @return The title name of the current bookmark.
     */
    public String getTitle() {
        // The title string comes straight from the native call with no null check or conversion.
        return nativeBookmarkGetTitle(mNativeBookmarkHandle);
    }

    /**
     * Get next bookmark of the predetermined level. 
     * @return A <code>SPBookmark</code> object, return null if there is no more bookmark of the current level.
     */
    public SPBookmark getNext() {
        // Walking siblings repeats getNext until null; each call wraps a new object, so two
        // results for the same bookmark are never the same instance.
        long childNativeBookmarkHandle = nativeBookmarkGetNext(mNativeBookmarkHandle);

        if (childNativeBookmarkHandle != 0) {
            return new SPBookmark(childNativeBookmarkHandle);
        } else {
            return null;
        }
    }

    /**
     * Get the destination associated with the current bookmark.
     *
     * @return A <code>SPDestination</code> object. If the native handle is 0, return null.
     * @see com.sydanor.pdf.core.SPDestination
     */
    public SPDestination getDest() {
        // Zero means the bookmark has no destination, which callers must handle as null.
        long scDestHandle = nativeBookmarkGetDest(mNativeBookmarkHandle);

        if (scDestHandle != 0) {
            return new SPDestination(scDestHandle);
        } else {
            return null;
        }
    }

    /**
     * Get the first-level child bookmark of the bookmark.
     * 
     * @param bookmarkHandle A handle to native bookmark object. 
     * @return A handle of the child bookmark, 0 if there is none.
     */
    public native long nativeBookmarkGetChild(long bookmarkHandle);

    /**
     * Get the title name of a native bookmark.
     * 
     * @param bookmarkHandle A handle to the native bookmark object.
     * @return A string that represents a title name.
     */
    public native String nativeBookmarkGetTitle(long bookmarkHandle);

    /**
     * Get the next bookmark of the predetermined level.
     * 
     * @param bookmarkHandle A handle of native bookmark object. 
     * @return A handle of the next bookmark, 0 if there is none.
     */
    public native long nativeBookmarkGetNext(long bookmarkHandle);

    /**
     * Get the destination associated with a bookmark.
     *
     * @param bookmarkHandle A handle of native bookmark object.
     * @return A handle of the destination, 0 if there is none.
     */
    public native long nativeBookmarkGetDest(long bookmarkHandle);

}
