/*
 * Robolectric tests of InterstitialController against the test server. load attaches the recorder,
 * calls loadAd and waits for at least one new recorder event, so it returns after either success
 * or failure. page reaches the view holder tagged on one page of the carousel, which is the first
 * child of the dynamic layout. The tests cover showing and impression counting, closing by button
 * and BACK key, click redirects, refresh, the layout precondition, failures and fallback
 * placements, inline video tracking, and how DynamicConfiguration resolves a setting.
 */
package com.belbelix.androidsdk;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.androidsdk.DynamicConfiguration.Settings;
import com.belbelix.androidsdk.InterstitialController.CarouselViewHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InterstitialTest extends SdkTestBase {

    InterstitialController load(String placement) throws Exception {
        return load(new InterstitialController(activity, KEY, placement));
    }

    InterstitialController load(InterstitialController interstitial) throws Exception {
        interstitial.setListener(recorder);
        // Taking the size before loadAd lets the wait spot this load's event even when earlier
        // events are already recorded.
        int heard = recorder.events.size();
        interstitial.loadAd();
        waitFor(() -> recorder.events.size() > heard);
        return interstitial;
    }

    CarouselViewHolder page(InterstitialController interstitial, int index) {
        return (CarouselViewHolder) ((ViewGroup) interstitial.dynamicLayout.getChildAt(0))
                .getChildAt(index).getTag();
    }

    /**
     * The activity's own view is the only child until a shown interstitial adds a second one.
     */
    ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void showBindsEachAdAndCountsTheVisiblePageOnce() throws Exception {
        InterstitialController interstitial = load("interstitial");
        assertTrue(interstitial.isReady());
        assertTrue(interstitial.showAd());
        waitFor(() -> interstitial.dynamicLayout.isAttachedToWindow());
        // Three ads, one carousel page each.
        assertEquals(3, ((ViewGroup) interstitial.dynamicLayout.getChildAt(0)).getChildCount());
        CarouselViewHolder first = page(interstitial, 0);
        assertEquals("Night Shift", first.title.getText().toString());
        assertEquals("Play now", first.cta.getText().toString());
        // extras maps a dynamic-layout view name to its view id, here the price view.
        assertEquals("Free", ((TextView) interstitial.dynamicLayout
                .findViewById(first.extras.get("avo_price"))).getText().toString());
        // Images load asynchronously, so the test waits for both drawables before checking the
        // events.
        waitFor(() -> first.icon.getDrawable() != null && first.image.getDrawable() != null);
        assertEquals("[loaded, displayed]", recorder.events.toString());

        // Three seconds of idle main-thread time let the visible first page's impression fire, and
        // it must be tracked exactly once.
        idleFor(3000);
        assertEquals(1, hits("/track/imp/i1"));
        // the second page stands beside the screen
        assertEquals(0, hits("/track/imp/i2"));
    }

    @Test
    public void closeViewAndBackKeyRemoveIt() throws Exception {
        InterstitialController interstitial = load("interstitial");
        interstitial.showAd();
        waitFor(() -> content().getChildCount() == 2);
        // First way out: the close button on the page.
        page(interstitial, 0).close.performClick();
        waitFor(() -> content().getChildCount() == 1);

        interstitial.showAd();
        waitFor(() -> content().getChildCount() == 2);
        // Second way out: BACK is sent to the dynamic layout itself, which must handle the key.
        interstitial.dynamicLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> content().getChildCount() == 1);
        // Each show reports displayed and each removal reports closed; the second show reuses the
        // loaded ads without another loaded event.
        assertEquals("[loaded, displayed, closed, displayed, closed]", recorder.events.toString());
    }

    @Test
    public void redirectOpensTheClickUrlTracksItAndCloses() throws Exception {
        InterstitialController interstitial = load("interstitial");
        interstitial.showAd();
        waitFor(() -> content().getChildCount() == 2);
        // A redirect starts a VIEW intent for the click URL, hits the click tracking path once and
        // removes the interstitial, reporting clicked before closed.
        page(interstitial, 0).redirect.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8089/click/i1", opened.getDataString());
        assertEquals(1, hits("/track/click/i1"));
        waitFor(() -> content().getChildCount() == 1);
        assertEquals("[loaded, displayed, clicked, closed]", recorder.events.toString());
    }

    @Test
    public void refreshBringsTheNextAds() throws Exception {
        InterstitialController interstitial = load("interstitial");
        // refresh brings one more event, and the first model is now a different ad.
        interstitial.refresh();
        waitFor(() -> recorder.events.size() == 2);
        assertEquals("i4", interstitial.models.get(0).getId());
    }

    @Test
    public void showAdNeedsLoadedAdsAndALayout() throws Exception {
        // Without loadAd, showAd refuses.
        assertFalse(new InterstitialController(activity, KEY, "interstitial").showAd());
        InterstitialController interstitial = load("interstitial");
        // Clearing the stored layouts makes a loaded controller not ready, because both ads and a
        // layout are needed.
        activity.getSharedPreferences("belbelix_layouts", 0).edit().clear().commit();
        assertFalse(interstitial.isReady());
        assertFalse(interstitial.showAd());
        // A refused show adds nothing to the content view.
        assertEquals(1, content().getChildCount());
    }

    @Test
    public void failuresReachTheListenerAndTheSecondPlacementIsAsked() throws Exception {
        load("unknown");
        assertEquals("[failed NO_FILL, loaded]", recorder.events.toString());
        recorder.events.clear();
        // With two placements where the first has no fill, the ads come from the second and only
        // loaded is reported.
        assertEquals("i1", load(new InterstitialController(activity, KEY, "unknown", "interstitial"))
                .models.get(0).getId());
        assertEquals("[loaded]", recorder.events.toString());

        load(new InterstitialController(activity, "", "interstitial"));
        // Once the server stops, each following load reports NETWORK_ERROR to the recorder.
        server.stop();
        load("interstitial");
        assertEquals("[loaded, failed NETWORK_ERROR, failed NETWORK_ERROR]", recorder.events.toString());
    }

    @Test
    public void videoPlaysInItsPageAndEachEventCallsItsUrls() throws Exception {
        InterstitialController interstitial = load("interstitial");
        interstitial.showAd();
        // The third page holds the video ad.
        VideoView video = page(interstitial, 2).video;
        ShadowVideoView player = shadowOf(video);
        waitFor(() -> player.getVideoPath() != null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // the device's part: the player gets ready and plays to 2.5 s
        player.getOnPreparedListener().onPrepared(null);
        // A playhead of 2500 ms makes getTrackingData fill the progress URL with 00:00:02.500.
        video.seekTo(2500);
        // One idle second lets the progress runnable run at least once at that position.
        idleFor(1000);
        // pause, start, mute and unmute are expected to each hit their event URL once; the start
        // after the pause counts as the resume.
        video.pause();
        video.start();
        video.setMuted(true);
        video.setMuted(false);
        video.performClick();
        assertEquals("http://127.0.0.1:8089/click/i3-video",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The error URL carries 405, ErrorCodes.VIDEO_PLAYER_CANNOT_PLAY, in place of its macro.
        player.getOnErrorListener().onError(null, 1, 0);
        player.getOnCompletionListener().onCompletion(null);
        // VideoView.onCompletion only stops the loop and notifies, so the flag must be set from
        // the listener side.
        assertTrue(video.model.completed);

        assertEquals(1, hits("/track/video/imp/i3"));
        // The loop reports seconds 1 and 2 in one pass after the playhead became 2500, so both
        // requests carry 00:00:02.500.
        assertEquals(2, hits("/track/video/progress/i3?t=00:00:02.500"));
        assertEquals(1, hits("/track/video/click/i3"));
        assertEquals(1, hits("/track/video/error/i3?code=405"));
        for (String event : new String[]{"pause", "resume", "mute", "unmute"}) {
            assertEquals(event, 1, hits("/track/video/" + event + "/i3"));
        }
    }

    @Test
    public void placementThenGeneralThenDefaultThenBuiltIn() throws Exception {
        // A setting resolves from the placement first, then from general, then from the caller's
        // default, then from a built-in value.
        DynamicConfiguration.update(new JSONObject("{'general': {'slotsMax': 7}, 'list': {'slotsMax': 2}}"));
        assertEquals(2, (int) DynamicConfiguration.get("list", Settings.slotsMax, 9));
        assertEquals(7, (int) DynamicConfiguration.get("other", Settings.slotsMax, 9));
        assertEquals(9, (int) DynamicConfiguration.get("list", Settings.positionStart, 9));
        // carouselLength has a built-in value of 3 when no default is passed, while positionStart
        // has none and gives null.
        assertEquals(3, (int) DynamicConfiguration.getInteger("list", Settings.carouselLength));
        assertNull(DynamicConfiguration.getInteger("list", Settings.positionStart));
        // Clears the static config so later tests start empty.
        DynamicConfiguration.config.clear();
    }
}
