/*
 * Gives each Robolectric test of the SDK a local HTTP ad server on port 8089 and a set-up launcher
 * activity, both made before the test. SDK work is driven by waitFor or idleFor, and results are
 * read from the server's recorded requests through hits and from the Recorder's callback log.
 */
package com.belbelix.androidsdk;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;
import escape.death.horror.UnityPlayerActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// starts the stand-in ad server and the app's launcher activity for each test
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    static final String KEY = "test-key";

    AdServer server;
    Activity activity;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty events list,
     * which keeps callbacks in arrival order.
     */
    final Recorder recorder = new Recorder();

    @Before
    public void start() throws Exception {
        server = AdServer.start(8089);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Stopping frees the port; otherwise the next test's bind to 8089 would fail.
        server.stop();
    }

    // runs the main looper, while background work goes on, until the condition holds
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 250 rounds of 20 ms, about 5 s; the sleep lets background threads progress, and
        // idle() then runs what they posted to the main thread.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Checked once more so a condition met in the last round still passes.
        if (!condition.call()) {
            fail("timed out");
        }
    }

    static void idleFor(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    int hits(String path) throws Exception {
        // The pause lets in-flight requests reach the server; the count is by prefix over recorded
        // URIs, which exclude /ads, /img/ and /video/.
        Thread.sleep(500);
        return (int) server.hits.stream().filter(hit -> hit.startsWith(path)).count();
    }

    public static class Recorder extends InstreamItem {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onAdFailed(AdError adError) {
            events.add("failed " + adError);
        }

        @Override
        public void onAdClicked() {
            events.add("clicked");
        }

        @Override
        public void onAdDisplayed() {
            events.add("displayed");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }
    }

    // a plain list of 20 rows, with ids 100 + position
    public static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public int count = 20;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("Row " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public long getItemId(int position) {
            // Each position gets its own id, e.g. position 3 gives 103.
            return 100 + position;
        }
    }
}
