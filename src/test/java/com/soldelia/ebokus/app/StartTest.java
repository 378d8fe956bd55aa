package com.soldelia.ebokus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.soldelia.ebokus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsWelcomePageBehindSplash() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DitoApplication);
        DitoActivity activity = Robolectric.buildActivity(DitoActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.dito_web_view);
        assertEquals(activity.getString(R.string.dito_web_host) + "/settings.do",
                Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
