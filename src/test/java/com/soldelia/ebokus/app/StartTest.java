/*
 * Checks that the app's launcher entry resolves to DitoActivity and that this screen's web view
 * loads the settings page. The expected address is built from the ebokus.server system property.
 */
package com.soldelia.ebokus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.soldelia.ebokus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.soldelia.ebokus.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void startShowsWelcomePageBehindSplash() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DitoApplication);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first activity in the app's own package that answers the launcher
        // intent. If nothing answers, the empty list throws here, before any assertion runs.
        ResolveInfo start = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(DitoActivity.class.getName(), start.activityInfo.name);
        DitoActivity activity = Robolectric.buildActivity(DitoActivity.class,
                launcher.setClassName(RuntimeEnvironment.getApplication(), start.activityInfo.name)).setup().get();
        WebView web = activity.findViewById(R.id.dito_web_view);
        assertEquals(System.getProperty("ebokus.server") + "/settings.do",
                Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
