/*
 * Starts MainActivity under Robolectric and lets the main looper finish the start-up work. It then
 * checks, through the ApplicationContext, that seeding from the metadata has already happened and
 * that the navigation list begins with the metadata's module names in order. It also checks that
 * the database holds one module per metadata module and that a FeedItemListFragment fills the main
 * content frame.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import app.feeditem.FeedItemListFragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.system.dz.specialspiel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** The app starts, the database is seeded from metadata.json once the navigation lists the modules and
     * the first module's screen shows. */
    @Test
    public void startSeedsOnceAndListsModules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs everything start-up posted to the main looper, so the views and fragments checked
        // below exist.
        shadowOf(Looper.getMainLooper()).idle();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // A second seed call must return false, which the test takes to mean that start-up already
        // seeded the database.
        assertFalse(app.database.seed(app.metadata));
        ListView nav = activity.findViewById(R.id.navigation_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            shown.add(nav.getAdapter().getItem(i).toString());
        }
        List<String> modules = new ArrayList<>();
        app.metadata.MetadataModules.forEach(m -> modules.add(m.Name));
        // Only the first modules.size() rows are compared, so the navigation may hold further
        // entries after the modules.
        assertEquals(modules, shown.subList(0, modules.size()));
        assertEquals(modules.size(), app.database.getModules().size());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof FeedItemListFragment);
    }
}
