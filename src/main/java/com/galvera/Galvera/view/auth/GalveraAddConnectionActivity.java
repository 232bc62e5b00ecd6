package com.galvera.Galvera.view.auth;

import com.galvera.Galvera.view.BaseWebActivity;

/**
 * Launch target ActivityLauncher.ActivityTarget.ADD_CONNECTION. Nothing starts this screen yet.
 */
public class GalveraAddConnectionActivity extends BaseWebActivity {
}
