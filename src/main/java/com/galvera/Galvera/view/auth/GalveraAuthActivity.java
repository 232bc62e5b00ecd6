package com.galvera.Galvera.view.auth;

import com.galvera.Galvera.view.BaseWebActivity;

/**
 * Launch target ActivityLauncher.ActivityTarget.AUTH. Login runs in the in-app browser, so nothing
 * starts this screen yet.
 */
public class GalveraAuthActivity extends BaseWebActivity {
}
