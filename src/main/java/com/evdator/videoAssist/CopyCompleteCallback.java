/*
 * Called on the UI thread once a CopyAssets copy has finished.
 */
package com.evdator.videoAssist;

interface CopyCompleteCallback {
    void copyComplete();
}
