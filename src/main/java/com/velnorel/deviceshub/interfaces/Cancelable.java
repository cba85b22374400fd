/*
 * Handle for a started operation; cancel() asks it to stop.
 */
package com.velnorel.deviceshub.interfaces;

public interface Cancelable {
    void cancel();
}
