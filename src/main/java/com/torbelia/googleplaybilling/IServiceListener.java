/*
 * Called on the billing executor thread when the billing service binding connects or drops.
 */
package com.torbelia.googleplaybilling;

public interface IServiceListener {
    void OnServiceConnected();
    void OnServiceDisconnected();
}
