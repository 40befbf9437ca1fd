/*
 * Subclasses the Unity player, passing the context through; its kill override only calls the base.
 */
package escape.death.horror;

import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

public class GamePlayer extends UnityPlayer
{
	public GamePlayer(ContextWrapper contextWrapper) {
		super(contextWrapper);
	}

	@Override
	protected void kill() {

		super.kill();
	}
}
