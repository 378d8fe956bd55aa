/*
 * Gives the modal base a two-part body: setupViews inflates the split layout into the modal stub
 * and exposes its upper and lower stubs.
 */
package com.soldelia.ebokus.app;

import android.view.ViewStub;
import android.widget.LinearLayout;

import com.soldelia.ebokus.R;

public class AbstractModalSplitDialogActivity extends AbstractModalDialogActivity {

    protected ViewStub top_stub;
    protected ViewStub bottom_stub;

    protected void setupViews() {
        super.setupLayout();

        // setupViews may run only once per activity, because a ViewStub can be inflated just once.
        stub.setLayoutResource(R.layout.abstract_split_modal);
        LinearLayout superStub = (LinearLayout) stub.inflate();

        top_stub = (ViewStub) superStub.findViewById(R.id.stub_import_upper);
        bottom_stub = (ViewStub) superStub.findViewById(R.id.stub_import_lower);
    }
}
