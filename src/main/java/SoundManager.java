/*
 * Plays music and sound effects through two levels of ids. soundMap turns a caller id into a slot:
 * slots below midiIds.length are MIDI music players and the rest are WAV effect players. init must
 * run before load, which creates each slot's player from a pak entry once; release stops and
 * closes it. At most one music track and one effect play at a time, and both need
 * GameCanvas2.sfxOn set and frozen clear.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
	private static Player[] musicPlayers;
	private static Player currentMusic;
	/**
	 * Pak ids of the MIDI tracks for each music slot; loopFlags at the same index says whether
	 * that track loops forever.
	 */
	private static int[] midiIds = { 5, 0, 1, 2, 3, 4 };

	private static boolean[] loopFlags = { true, true, true, true, true, false };
	/**
	 * For example, caller id 5 maps to slot 6, which is effect slot 0, and id 10 maps to music
	 * slot 5, which plays once.
	 */
	private static int[] soundMap = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 5 };
	private static int volume = 5;
	private static Player[] sfxPlayers;
	private static Player currentSfx;
	/**
	 * A -1 here makes getEntry return null, so the player creation throws, is caught, and that
	 * slot stays empty.
	 */
	private static int[] wavIds = { -1, -1, 7, 8, 6, -1 };

	public static void init() {
		musicPlayers = new Player[midiIds.length];
		sfxPlayers = new Player[wavIds.length];
	}

	public static void load(int id) {
		try {
			int index;
			if ((index = soundMap[id]) >= midiIds.length) {
				int sfxIndex = index - midiIds.length;
				if (sfxPlayers[sfxIndex] == null) {
					sfxPlayers[sfxIndex] = Manager.createPlayer(
							new ByteArrayInputStream(PakArchive.getEntry(wavIds[sfxIndex])), "audio/x-wav");
					return;
				}
				return;
			}
			if (musicPlayers[index] != null) {
				return;
			}
			musicPlayers[index] = Manager
					.createPlayer(new ByteArrayInputStream(PakArchive.getEntry(midiIds[index])), "audio/midi");
			return;
		} catch (Exception e) {
		}
	}

	public static void release(int id) {
		System.out.println(new StringBuffer("release ").append(id).toString());
		int index = soundMap[id];
		try {
			if (index >= midiIds.length) {
				int sfxIndex = index - midiIds.length;
				if (sfxPlayers[sfxIndex] != null) {
					sfxPlayers[sfxIndex].stop();
					sfxPlayers[sfxIndex].close();
					sfxPlayers[sfxIndex] = null;
					return;
				}
				return;
			}
			if (musicPlayers[index] == null) {
				return;
			}
			musicPlayers[index].stop();
			musicPlayers[index].close();
			musicPlayers[index] = null;
			return;
		} catch (Exception e) {
		}
	}

	public static void releaseAll() {
		for (int id = 0; id < soundMap.length; id++) {
			release(id);
		}
	}

	/**
	 * Out-of-range values wrap instead of clamping: 0 becomes 10 and 11 becomes 1, so stepping
	 * past either end cycles the level.
	 */
	public static void setVolume(int newVolume) {
		if (newVolume < 1) {
			newVolume = 10;
		} else if (newVolume > 10) {
			newVolume = 1;
		}
		if (volume != newVolume) {
			volume = newVolume;
			if (currentMusic != null) {
				applyVolume(currentMusic, newVolume);
			}
		}
	}

	public static int getVolume() {
		return volume;
	}

	private static void applyVolume(Player player, int level) {
		try {
			VolumeControl control;
			if ((control = (VolumeControl) player.getControl("VolumeControl")) == null) {
				return;
			}
			// Scales the level from 1 to 10 onto the 0 to 100 VolumeControl range; for example, 5
			// becomes 50.
			control.setLevel(level * 100 / 10);
			return;
		} catch (Exception e) {
		}
	}

	public static void play(int id) {
		int index;
		if ((index = soundMap[id]) >= midiIds.length) {
			int sfxIndex = index - midiIds.length;
			if ((GameCanvas2.sfxOn) && (!GameCanvas2.frozen) && (sfxPlayers[sfxIndex] != null)) {
				try {
					if (currentSfx != null) {
						// A running effect is never cut off; the new one is dropped.
						if (currentSfx.getState() == Player.STARTED) {
							return;
						}
						currentSfx.stop();
						currentSfx = null;
					}
					(currentSfx = sfxPlayers[sfxIndex]).realize();
					currentSfx.prefetch();
					applyVolume(currentSfx, volume);
					currentSfx.start();
					Thread.yield();
				} catch (Exception e) {
				}
			}
		} else {
			if (musicPlayers[index] == null) {
				return;
			}
			if (loopFlags[index]) {
				// Remembers the last looping track even while sound is off, so ensurePlaying can
				// start it later.
				GameCanvas2.selectedIndex = index;
			}
			if ((GameCanvas2.sfxOn) && (!GameCanvas2.frozen)) {
				try {
					stopMusic();
					(currentMusic = musicPlayers[index]).realize();
					currentMusic.prefetch();
					currentMusic.setLoopCount(loopFlags[index] ? -1 : 1);
					// Rewinds a reused player so the track starts from the beginning.
					currentMusic.setMediaTime(0L);
					applyVolume(currentMusic, volume);
					currentMusic.start();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void stopMusic() {
		try {
			if (currentMusic == null) {
				return;
			}
			currentMusic.stop();
			currentMusic = null;
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Replays the remembered looping track and reports whether music is running. It returns true
	 * when sound is off or no track was remembered.
	 */
	public static boolean ensurePlaying() {
		int selected = GameCanvas2.selectedIndex;
		if ((GameCanvas2.sfxOn) && (selected != -1)) {
			play(selected);
			if ((currentMusic != null) && (currentMusic.getState() == Player.STARTED)) {
				return true;
			}
			return false;
		}
		return true;
	}
}
