/*
 * Drives the SDK end to end. It loads and shows an interstitial over the test activity, dismisses
 * it with a BACK key event and prints the events the recorder heard. It then wraps a Rows data set
 * in an InstreamRecyclerAdapter inside a RecyclerView, waits until ads have joined the rows and
 * prints the events plus a row-or-AD map of every position.
 */
package com.belbelix.androidsdk;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import org.junit.Test;

/**
 * Does what the game's scripts do: an interstitial over the launcher activity, then ads in a
 * list of 20 rows. README's start command runs it.
 */
public class Example extends SdkTestBase {

    @Test
    public void run() throws Exception {
        InterstitialController interstitial = new InterstitialController(activity, KEY, "interstitial");
        interstitial.setListener(recorder);
        interstitial.loadAd();
        waitFor(interstitial::isReady);
        interstitial.showAd();
        // The BACK key is sent only once the interstitial's layout is in the window; an earlier
        // key would find nothing to close.
        waitFor(() -> interstitial.dynamicLayout.isAttachedToWindow());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("interstitial heard " + recorder.events);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        InstreamRecyclerAdapter adapter = new InstreamRecyclerAdapter(new Rows(), activity, KEY, "list");
        // Cleared so the list's printout holds only the list's own events.
        recorder.events.clear();
        adapter.addItem(recorder);
        list.setAdapter(adapter);
        activity.setContentView(list);
        // More than 21 items means the 20 data rows plus at least two ads.
        waitFor(() -> adapter.getItemCount() > 21);
        StringBuilder rows = new StringBuilder();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Integer.MAX_VALUE is the view type the adapter gives ad positions.
            rows.append(adapter.getItemViewType(position) == Integer.MAX_VALUE ? " AD" : " row");
        }
        System.out.println("list heard " + recorder.events + "; rows:" + rows);
    }
}
