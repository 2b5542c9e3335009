/*
 * Receives the result code and data of an activity launched through ProxyActivity.
 */
package com.torbelia.googleplaybilling;

import android.content.Intent;

public interface IActivityResultListener {
    void onActivityResult(int resultCode, Intent returnedData);
}
