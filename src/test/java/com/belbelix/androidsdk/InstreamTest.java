/*
 * Robolectric tests of InstreamRecyclerAdapter mixing ads into a 20-row list. wrap builds a fresh
 * adapter with the recorder as listener and a RecyclerView as the activity's content, but leaves
 * setting the adapter to each test. That way, slot, layout or enable settings can change before
 * ads load. showUntilAdAt then attaches the adapter and waits until a given position is an ad with
 * a bound holder. The tests cover ad placement and id mapping, slot and layout registration,
 * shrinking data, clicks and failures, inline video and the disabled state.
 */
package com.belbelix.androidsdk;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belbelix.androidsdk.InterstitialController.CarouselViewHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstreamTest extends SdkTestBase {

    /**
     * The view type the adapter reports for ad positions.
     */
    static final int AD = Integer.MAX_VALUE;

    final Rows rows = new Rows();
    RecyclerView list;
    InstreamRecyclerAdapter adapter;

    /**
     * Each call replaces both adapter and list, so later asserts act on the newest pair.
     */
    InstreamRecyclerAdapter wrap() {
        adapter = new InstreamRecyclerAdapter(rows, activity, KEY, "list");
        adapter.addItem(recorder);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        return adapter;
    }

    void showUntilAdAt(int position) throws Exception {
        list.setAdapter(adapter);
        // Both checks are needed: a position can already be an ad before the RecyclerView has laid
        // out a holder for it.
        waitFor(() -> adapter.getItemViewType(position) == AD
                && list.findViewHolderForAdapterPosition(position) != null);
    }

    View row(int position) {
        // Idling first lets pending main-thread work such as binding finish before the holder is
        // read.
        idleFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String title(int position) {
        return ((CarouselViewHolder) row(position).getTag()).title.getText().toString();
    }

    @Test
    public void adsStandAtStartAndEveryFrequencyAndRowsKeepTheirPlace() throws Exception {
        wrap();
        showUntilAdAt(6);
        assertEquals("Crypt Keeper", title(1));
        assertEquals("Dead Radio", title(6));
        // Ads report item id -1, while data rows keep the ids Rows gives them.
        assertEquals(-1, adapter.getItemId(1));
        // adapter position 7 is row 5, behind the ads at 1 and 6
        assertEquals(105, adapter.getItemId(7));
        assertEquals(5, adapter.toAdapterPosition(7));
        // Adapter position 2 shows data row 1 because one ad sits before it.
        assertEquals("Row 1", ((TextView) row(2)).getText().toString());
        assertTrue(recorder.events.contains("loaded"));
    }

    @Test
    public void registerSlotMovesAdsAndRefusesNegativeValues() throws Exception {
        // With the settings (2, 2), ads land at positions 2 and 5 with two data rows between them.
        // The call with a negative value is expected to change nothing.
        wrap().registerSlot(2, 2);
        adapter.registerSlot(-1, 7);
        showUntilAdAt(5);
        assertEquals(AD, adapter.getItemViewType(2));
        assertEquals(0, adapter.getItemViewType(3));
        // placed ads go when the start moves
        adapter.registerSlot(3, 2);
        assertEquals(20, adapter.getItemCount());
    }

    @Test
    public void registerLayoutUsesTheCallersLayout() throws Exception {
        // Only title and description ids are given; the zeros leave the other holder fields null
        // through ResourceAdRenderer.find.
        wrap().registerLayout(android.R.layout.simple_list_item_2, android.R.id.text1,
                android.R.id.text2, 0, 0, 0, 0, 0);
        showUntilAdAt(1);
        assertEquals("Crypt Keeper", ((TextView) row(1).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void shrinkingDataTrimsAdsPastTheEnd() throws Exception {
        wrap();
        showUntilAdAt(6);
        // With 5 data rows, ads at 1 and 6 would need 7 items; the ad past the end goes, leaving 5
        // rows plus the ad at 1.
        rows.count = 5;
        rows.notifyDataSetChanged();
        assertEquals(6, adapter.getItemCount());
    }

    @Test
    public void itemHearsLoadClickAndFailure() throws Exception {
        wrap();
        showUntilAdAt(6);
        row(1).performClick();
        // A plain ad opens its click URL through a started activity right away.
        assertEquals("http://127.0.0.1:8089/click/l1", shadowOf(activity).getNextStartedActivity().getDataString());
        server.stop();
        // a video that fails to download opens its click URL
        row(6).performClick();
        // The failed download reports on the main thread later, so the test waits for the started
        // activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // A fresh adapter against the stopped server must report NETWORK_ERROR to its listener.
        wrap();
        list.setAdapter(adapter);
        waitFor(() -> recorder.events.contains("failed NETWORK_ERROR"));
        // The earlier load must be heard before the click in the recorder's history.
        assertTrue(recorder.events.indexOf("loaded") < recorder.events.indexOf("clicked"));
    }

    @Test
    public void videoAdPlaysInItsRowOnClickThenOpensOnTheNext() throws Exception {
        wrap();
        showUntilAdAt(6);
        // Found by the tag VideoView sets on itself.
        VideoView video = row(6).findViewWithTag(VideoView.TAG);
        // The first click starts playback inside the row, so no activity is started.
        row(6).performClick();
        waitFor(() -> shadowOf(video).getVideoPath() != null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once the video is playing, a second click opens the click-through URL.
        row(6).performClick();
        assertEquals("http://127.0.0.1:8089/click/l2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void disabledAdsTrackEventAndReset() throws Exception {
        wrap().setAdsEnabled(false);
        list.setAdapter(adapter);
        // The sleep and idle give any load a chance to run before checking that none happened.
        Thread.sleep(300);
        idleFor(100);
        assertEquals(20, adapter.getItemCount());
        assertTrue(recorder.events.isEmpty());

        // trackEvent still sends the request while ads are disabled.
        adapter.trackEvent(true, "http://127.0.0.1:8089/track/event/custom");
        assertEquals(1, hits("/track/event/custom"));

        wrap();
        showUntilAdAt(6);
        // reset removes the placed ads, leaving the 20 data rows.
        adapter.reset();
        assertEquals(20, adapter.getItemCount());
    }
}
