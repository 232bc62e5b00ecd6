package com.galvera.Galvera.device;

/**
 * Receives the answer to GalveraDevice.requestPermissions.
 */
public interface DeviceListener {
    /**
     * grantResults[i] is PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED for permissions[i].
     */
    void onRequestPermissionsResult(String callbackId, String[] permissions, int[] grantResults);
}
