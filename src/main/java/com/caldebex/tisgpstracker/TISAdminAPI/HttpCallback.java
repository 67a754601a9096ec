/*
 * One-method callback that receives a request's result of type T.
 */
package com.caldebex.tisgpstracker.TISAdminAPI;

public interface HttpCallback<T> {
    void onRequestCompleted(T result);
}
