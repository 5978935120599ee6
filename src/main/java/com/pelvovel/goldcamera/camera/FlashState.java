/*
 * Enumerates the three flash states: off, on and automatic.
 */
package com.pelvovel.goldcamera.camera;

public enum FlashState {OFF, ON, AUTO}
