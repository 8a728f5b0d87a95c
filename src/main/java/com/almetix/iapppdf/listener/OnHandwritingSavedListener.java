/*
 * Single-method callback interface that delivers a JSONArray to its implementer.
 */
package com.almetix.iapppdf.listener;

import org.json.JSONArray;

public interface OnHandwritingSavedListener {

    void  onHandwritingSaved(JSONArray data);
}
