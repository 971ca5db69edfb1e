package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays the system's default sounds: the notification sound once, the alarm (task reminders)
 * and the ringtone (incoming calls) in a loop until stopped.
 */
public class Ringer {

	private static MediaPlayer alarmPlayer = null;
	private static MediaPlayer ringtonePlayer = null;

	public static void playNotification(Context ctx) {
		Ringtone ringtone = RingtoneManager.getRingtone(ctx,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}

	public static synchronized void playAlarm(Context ctx) {
		stopAlarm();
		alarmPlayer = playLooping(ctx, RingtoneManager.TYPE_ALARM, AudioManager.STREAM_ALARM);
	}

	public static synchronized void stopAlarm() {
		if (alarmPlayer != null) {
			alarmPlayer.stop();
			alarmPlayer.release();
			alarmPlayer = null;
		}
	}

	public static synchronized void playRingtone(Context ctx) {
		stopRingtone();
		ringtonePlayer = playLooping(ctx, RingtoneManager.TYPE_RINGTONE, AudioManager.STREAM_RING);
	}

	public static synchronized void stopRingtone() {
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
	}

	/**
	 * Starts the default sound of the given RingtoneManager type in a loop.
	 *
	 * @return the playing player, or null when the sound can't be played
	 */
	@SuppressWarnings("deprecation")
	private static MediaPlayer playLooping(Context ctx, int type, int streamType) {
		Uri uri = RingtoneManager.getDefaultUri(type);
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(streamType);
			player.setDataSource(ctx, uri);
			player.setLooping(true);
			player.prepare();
			player.start();
			return player;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			player.release();
			return null;
		}
	}
}
