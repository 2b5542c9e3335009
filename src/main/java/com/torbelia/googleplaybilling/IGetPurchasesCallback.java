/*
 * Receives one page of owned purchases: item ids, parsed purchase JSON and the next continuation
 * token.
 */
package com.torbelia.googleplaybilling;

import java.util.ArrayList;

import org.json.JSONObject;

public interface IGetPurchasesCallback {
    void Invoke(int responseCode, ArrayList<String> skus, ArrayList<JSONObject> purchaseInfos, String continuationToken);
}
