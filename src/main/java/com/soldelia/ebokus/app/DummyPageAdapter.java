package com.soldelia.ebokus.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * An empty pager adapter: the shelf's pager holds it until the books are loaded.
 */
public class DummyPageAdapter extends PagerAdapter {

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
