/*
 * In onCreate, builds a GamePlayer, makes it the activity's whole content view and gives it focus
 * so it receives key input. In onDestroy, calls quit on it before the base teardown runs.
 */
package escape.death.horror;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity: shows the game player full screen.
 */
public class UnityPlayerActivity extends Activity {

    protected GamePlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new GamePlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.quit();
        super.onDestroy();
    }
}
