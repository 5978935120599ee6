package com.pelvovel.goldcamera.common;

/**
 * STARTING and STOPPING are transitional states between IDLE and RECORDING.
 */
public enum RecordState {
    IDLE,       // Not recording or preparing to record
    STARTING,   // Preparing to record
    RECORDING,  // Currently recording
    STOPPING    // Preparing to stop recording
}
