package com.galvera.Galvera.view.overlay;

/**
 * What the overlay's panels may ask of the view that hosts them.
 */
public interface OverlayContract {
    /**
     * Loads the current page again from a clean state (the splash screen's retry button).
     */
    public void reload();
}
