/*
 * Plays sounds on two channels through the MIDP media Manager. init must run first, since every
 * array is created there. loadSound keeps each sound's bytes and type and can prefetch a Player.
 * playSound only records a request on a channel after checking the enable flags and priorities,
 * and startQueued later starts the first playable request. Channel 0 takes types 1 and 4; every
 * other type uses channel 1.
 */
package game.sprite;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {

	static boolean sfxEnabled = false;

	static boolean musicEnabled = false;

	private static boolean[] queued;

	static int[] channelSound;

	private static int[] channelLoops;

	private static ByteArrayInputStream[] soundData;

	static Player[] preloadedPlayers;

	private static Player[] activePlayers;

	/** Per-sound-id priority; a lower value may interrupt a higher one. */
	private static byte[] soundPriority = new byte[] { 4, 5, 5, 0, 2, 1, 1, 1,
			1, 0, 1, 100, 0, 0, 0, 3, 3, 3, 3, 3, 3, 0, 3, 3, 0, 100 };

	private static byte[] soundTypes;

	private static String[] mimeTypes = { "audio/x-tone-seq",
			"audio/x-wav",
			"audio/midi",
			"audio/mmf",
			"audio/amr" };

	static boolean enabled = true;

	static void init(int channelCount) {
		soundTypes = new byte[8];

		preloadedPlayers = new Player[8];

		activePlayers = new Player[2];

		queued = new boolean[2];

		channelSound = new int[2];

		channelLoops = new int[2];

		for (int i = 0; i < activePlayers.length; i++) {
			queued[i] = false;
			channelSound[i] = -1;
			channelLoops[i] = 0;
		}

		soundData = new ByteArrayInputStream[8];
	}

	static void loadSound(byte[] soundBytes, int id, int typeId, boolean preload) {
		try {
			soundData[id] = new ByteArrayInputStream(soundBytes);

			soundTypes[id] = (byte) typeId;
			if (preload) {
				preloadedPlayers[id] = Manager
						.createPlayer(soundData[id],
								mimeTypes[(typeId & 0xFF & 0xFFFFFF7F)]);

				preloadedPlayers[id].realize();

				preloadedPlayers[id].prefetch();
			}
		} catch (Exception e) {
		}
	}

	static int channelFor(int typeCode) {
		if (((typeCode & 0xFF & 0xFFFFFF7F) == 1)
				|| ((typeCode & 0xFF & 0xFFFFFF7F) == 4)) {
			return 0;
		}
		return 1;
	}

	static boolean isSoundPlaying(int soundId) {
		int ch = channelFor(soundTypes[soundId]);
		// A queued request counts as playing even before a Player starts; a failing getState
		// reports false.
		if (queued[ch]) {
			return true;
		}
		if (activePlayers[ch] != null) {
			try {
				if ((activePlayers[ch].getState() == Player.STARTED)
						&& (channelSound[ch] == soundId)) {
					return true;
				}

			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	static boolean isChannelBusy(int ch) {
		if (queued[ch]) {
			return true;
		}
		if (activePlayers[ch] != null) {
			try {
				if (activePlayers[ch].getState() == Player.STARTED) {
					return true;
				}

			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	static void playSound(int soundId, int loopCount) {
		if ((soundId >= 0) && ((soundData != null) || (preloadedPlayers != null))) {
			if (soundId < 3) {
				// Ids below 3 need music enabled; other ids need sound effects, except ids 5 and
				// 6, which also play with music alone.
				if (!musicEnabled) {
					return;
				}
			} else if ((!sfxEnabled)
					&& ((!musicEnabled) || ((soundId != 5) && (soundId != 6)))) {
				return;
			}

			// Priority-3 sounds are skipped unless GameWorld.fullSoundAllowed is set.
			if ((GameWorld.fullSoundAllowed)
					|| (soundPriority[soundId] != 3)) {
				int ch = channelFor(soundTypes[soundId]);

				if (isChannelBusy(ch)) {
					if (soundId == channelSound[ch]) {
						return;
					}
					// A busy channel gives up its current sound only to a request with a strictly
					// lower priority value.
					if ((channelSound[ch] >= 0)
							&&
							(soundPriority[soundId] >= soundPriority[channelSound[ch]])) {
						return;
					}
				}
				channelLoops[ch] = loopCount;
				channelSound[ch] = soundId;
				queued[ch] = true;
			}
		}
	}

	static void startQueued() {
		if (activePlayers != null) {
			for (int i = 0; i < activePlayers.length; i++) {
				if (queued[i]) {
					// The method returns after the first sound it starts, or as soon as a queued
					// request is not allowed, so later channels wait for another call.
					if (channelSound[i] < 0) {
						return;
					}

					if (channelSound[i] < 3) {
						if (!musicEnabled) {
							return;
						}
					} else if ((!sfxEnabled)
							&&
							((!musicEnabled)
									|| ((channelSound[i] != 5) && (channelSound[i] != 6)))) {
						return;
					}

					stopChannel(i);

					queued[i] = false;

					try {
						byte type = soundTypes[channelSound[i]];
						Player player = null;

						if (preloadedPlayers[channelSound[i]] != null) {
							player = preloadedPlayers[channelSound[i]];
						}

						else {
							// A stream that was already played must be rewound before a new Player
							// reads it.
							soundData[channelSound[i]].reset();
							player = Manager
									.createPlayer(soundData[channelSound[i]],
											mimeTypes[(type & 0xFF & 0xFFFFFF7F)]);

							player.realize();
							player.prefetch();
						}
						activePlayers[i] = player;
						// Sound 3 keeps its Player's loop count unchanged.
						if (channelSound[i] != 3) {
							player.setLoopCount(channelLoops[i]);
						}

						player.start();
						return;
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public static void stopChannel(int ch) {
		if (activePlayers[ch] != null) {
			try {
				activePlayers[ch].stop();
				// Prefetched players are rewound for reuse instead of closed, because
				// preloadedPlayers still holds them.
				if (!isPreloaded(activePlayers[ch])) {
					activePlayers[ch].close();
				} else {
					activePlayers[ch].setMediaTime(0L);
				}

				activePlayers[ch] = null;

			} catch (Exception e) {
			}
		}
	}

	private static boolean isPreloaded(Player p) {
		for (int i = 0; i < preloadedPlayers.length; i++) {
			if (preloadedPlayers[i] == p) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears every channel's request and current sound as well as stopping playback.
	 */
	public static void stopAll() {
		for (int i = 0; i < activePlayers.length; i++) {
			stopChannel(i);
		}

		for (int i = 0; i < activePlayers.length; i++) {
			queued[i] = false;
			channelSound[i] = -1;
			channelLoops[i] = 0;
		}
	}
}
