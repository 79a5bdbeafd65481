package com.eldara.kanjinumbercrossword;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * The one activity. Each screen is a fragment put into R.id.content with its class name as both
 * tag and back-stack name, beginning with FragmentTop.
 */
public class ParentActivity extends FragmentActivity {

	/** The tap sounds and the voices play only while this is true. */
	public static boolean is_sound = true;
	private static ParentActivity context;
	static SoundPool sp_voice;
	private static int sound_id_neko, sound_id_neko2, sound_id_lion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_parent);

		sp_voice = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		sound_id_neko = sp_voice.load(this, R.raw.neko, 1);
		sound_id_neko2 = sp_voice.load(this, R.raw.neko2, 1);
		sound_id_lion = sp_voice.load(this, R.raw.lion, 1);

		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.content, new FragmentTop(), "FragmentTop");
			ft.addToBackStack("FragmentTop");
			ft.commit();
		}
	}

	/** The running activity. */
	public static ParentActivity getContext() {
		return context;
	}

	public static void playNeko() {
		playVoice(sound_id_neko);
	}

	public static void playNeko2() {
		playVoice(sound_id_neko2);
	}

	public static void playLion() {
		playVoice(sound_id_lion);
	}

	private static void playVoice(int soundId) {
		if (is_sound) sp_voice.play(soundId, 1, 1, 0, 0, 1f);
	}

	/** Back on the top screen closes the app instead of leaving an empty screen. */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The fragments play their voices while the activity is destroyed, so the pool goes last.
		super.onDestroy();
		sp_voice.release();
	}
}
