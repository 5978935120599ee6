/*
 * Lists the alert kinds AlertMonitor can report, with None meaning no alert.
 */
package com.pelvovel.goldcamera.alertbox;

public enum  AlertType {
    LocationPermissionDenied,
    NoInternetConnection,
    LocationServiceOff,
    LocationNotDetermined,
    GeneralNetworkError,
    PoorInternetConnection,
    FilterLoading, NoExifLocation, None
}
