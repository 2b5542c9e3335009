/*
 * Receives a details query's response code and the parsed details for each item.
 */
package com.torbelia.googleplaybilling;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ISkuDetailsCallback {
    void Invoke(int responseCode, ArrayList<JSONObject> details);
}
