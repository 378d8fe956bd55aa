package com.soldelia.ebokus.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's web screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
