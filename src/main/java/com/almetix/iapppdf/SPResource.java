/*
 * Resolves resource names to ids with Resources.getIdentifier against the context's own package
 * name, so results depend on which package the passed Context reports.
 */
package com.almetix.iapppdf;

import android.content.Context;

/**
 * Finds the SDK's resources by type and name in the host app's package, so the SDK classes need
 * no R class of their own.
 */
public class SPResource {

    /**
     * @param type resource type, e.g. "layout", "id", "string"
     * @return the resource id, or 0 when the app has no such resource
     */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
