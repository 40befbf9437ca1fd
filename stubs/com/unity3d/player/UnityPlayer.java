package com.unity3d.player;

import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the Unity engine's player view: the engine is not part of this project, so the
 * game surface is a plain view of one solid colour.
 */
public class UnityPlayer extends View {

    public UnityPlayer(ContextWrapper contextwrapper) {
        super(contextwrapper);
        setBackgroundColor(Color.rgb(40, 0, 0));
        setFocusableInTouchMode(true);
    }

    public void quit() {
        kill();
    }

    protected void kill() {
        Log.i("UnityPlayer", "kill");
    }
}
