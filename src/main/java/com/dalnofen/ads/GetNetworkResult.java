/*
 * Single-method callback that receives a completed request's response as a string.
 */
package com.dalnofen.ads;

public interface GetNetworkResult {
    void onRequestCompleted(String response);
}
