/*
 * Base for dialog-style activities: setupLayout installs the shared modal layout and keeps its
 * ViewStub for the subclass's content.
 */
package com.soldelia.ebokus.app;

import android.support.v7.app.AppCompatActivity;
import android.view.ViewStub;

import com.soldelia.ebokus.R;

public class AbstractModalDialogActivity extends AppCompatActivity {

    protected ViewStub stub;

    protected void setupLayout() {
        setContentView(R.layout.abstract_modal);
        stub = (ViewStub) findViewById(R.id.stub_import_content);
    }
}
