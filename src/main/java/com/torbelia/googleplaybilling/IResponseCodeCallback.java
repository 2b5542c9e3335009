/*
 * Receives the bare response code of a billing call that has no payload.
 */
package com.torbelia.googleplaybilling;

public interface IResponseCodeCallback {
    void Invoke(int responseCode);
}
