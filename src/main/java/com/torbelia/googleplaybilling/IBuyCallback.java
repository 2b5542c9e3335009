/*
 * Receives a purchase flow's response code and, on success, the parsed purchase JSON.
 */
package com.torbelia.googleplaybilling;

import org.json.JSONObject;

public interface IBuyCallback {
    void Invoke(int responseCode, JSONObject purchaseData);
}
