/*
 * Opens the "tweets" Twitter module from MainActivity's navigation under Robolectric and checks
 * the timeline fragment's rows, styling, refresh and failures against StubServer. Loads run on
 * real background threads here, so open and the tests poll with waitFor, idling the main looper
 * between short sleeps. Tests change the module's timeline fields and the app theme before open,
 * and the twitter.api system property, which apiBack clears after each test, points the API
 * elsewhere.
 */
package app.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleTwitter;
import com.system.dz.specialspiel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTimelineTest {
    private MainActivity activity;
    private MetadataModuleTwitter twitter;

    @Before
    public void start() throws Exception {
        StubServer.ensureStarted();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The module's metadata object; changing its fields before open changes what the next open
        // loads.
        twitter = ((ApplicationContext) activity.getApplication()).metadataRepository.getTwitterMetadata("tweets");
    }

    @After
    public void apiBack() {
        // Clears the API override even when a test fails before clearing it, so it does not reach
        // the next test.
        System.clearProperty("twitter.api");
    }

    /** The Twitter module, opened from the navigation drawer, lists its user's tweets newest first; Refresh reloads them. */
    @Test
    public void drawerOpensTimelineAndMenuRefreshes() throws Exception {
        TwitterTimelineFragment f = open();
        assertEquals(Arrays.asList(106L, 103L, 101L), ids(f));
        View row = f.adapter.getView(0, null, f.listView);
        assertEquals("Spiel News @spielnews", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Refresh must put new item objects in the adapter; waitFor ends once the first item
        // differs, and assertNotSame reports a timeout.
        Object shown = f.adapter.getItem(0);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> f.adapter.getItem(0) != shown);
        assertNotSame(shown, f.adapter.getItem(0));
        assertEquals(Arrays.asList(106L, 103L, 101L), ids(f));
        assertEquals(View.VISIBLE, f.listView.getVisibility());
    }

    /** Search, Collection and List timelines list the stand-in API's matching tweets; a dark theme gets the dark tweet style. */
    @Test
    public void otherTimelineTypesInDarkStyle() throws Exception {
        ((ApplicationContext) activity.getApplication()).metadata.MetadataSetting.Theme = "Dark";
        // Each entry holds the timeline type, its first value and its second value, which is null
        // when the type needs none.
        String[][] types = {{"Search", "#boardgames", null}, {"Collection", "1001", null}, {"List", "meeplemaria", "friends"}};
        List<List<Long>> expected = Arrays.asList(Arrays.asList(108L, 104L, 102L), Arrays.asList(106L, 104L, 102L),
                Arrays.asList(108L, 107L, 105L, 104L, 102L));
        for (int i = 0; i < types.length; i++) {
            twitter.TimelineType = types[i][0];
            twitter.TimelineTypeValue1 = types[i][1];
            twitter.TimelineTypeValue2 = types[i][2];
            TwitterTimelineFragment f = open();
            assertEquals(types[i][0], expected.get(i), ids(f));
            TextView author = f.adapter.getView(0, null, f.listView).findViewById(android.R.id.text1);
            // Under the dark theme, the author line of each timeline type is drawn in white.
            assertEquals(Color.WHITE, author.getCurrentTextColor());
        }
    }

    /** A failed load hides the list and shows the empty text until a refresh succeeds; a bad collection id shows the error toast. */
    @Test
    public void failuresShowEmptyTextOrError() throws Exception {
        // An API path with nothing behind it makes the first load fail, so the empty text replaces
        // the list.
        System.setProperty("twitter.api", "http://localhost:" + StubServer.port() + "/no-api");
        TwitterTimelineFragment f = open();
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        assertEquals(View.GONE, f.listView.getVisibility());
        System.clearProperty("twitter.api");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> f.listView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, f.emptyView.getVisibility());
        assertEquals(3, f.adapter.getCount());

        twitter.TimelineType = "Collection";
        // "favourites" is not a collection id the API knows, so the load ends in the standard
        // error toast.
        twitter.TimelineTypeValue1 = "favourites";
        open();
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    private TwitterTimelineFragment open() throws InterruptedException {
        int position = 0;
        // Searches by title rather than a fixed row; without a "Tweets" entry, get throws
        // IndexOutOfBoundsException.
        while (!activity.navEntries.get(position).title.equals("Tweets")) {
            position++;
        }
        ListView navigation = activity.findViewById(R.id.navigation_list);
        navigation.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        TwitterTimelineFragment f = (TwitterTimelineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // Done when the progress bar is gone and rows or the empty text show; adapter is null when
        // the first load failed before one was set.
        waitFor(() -> f.progressBar.getVisibility() == View.GONE
                && (f.adapter == null || f.adapter.getCount() > 0 || f.emptyView.getVisibility() == View.VISIBLE));
        return f;
    }

    private static List<Long> ids(TwitterTimelineFragment f) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < f.adapter.getCount(); i++) {
            ids.add(f.adapter.getItemId(i));
        }
        return ids;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 tries of 25 ms, about five seconds. It returns quietly on timeout, so the
        // caller's assertions report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
