package com.galvera.Galvera;

/**
 * What the face cam records.
 */
public enum FaceCamMode {
    DISABLED,
    CAMERA
}
