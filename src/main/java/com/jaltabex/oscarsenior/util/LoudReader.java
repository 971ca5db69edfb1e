package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Reads texts aloud through one shared TextToSpeech. Every call is safe before initialize() and
 * after shutdown(): texts are then dropped, the language is kept for the next engine.
 */
public class LoudReader {

	private static TextToSpeech tts = null;
	// The listener of the current engine; a late onInit of an engine already shut down is ignored.
	private static TextToSpeech.OnInitListener initListener = null;
	// True once the current engine reported a successful start.
	private static boolean ready = false;
	private static Locale language = null;

	public static synchronized void initialize(Context ctx) {
		if (tts != null) {
			return;
		}
		initListener = new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				synchronized (LoudReader.class) {
					if (this == initListener && status == TextToSpeech.SUCCESS) {
						ready = true;
						applyLanguage();
					}
				}
			}
		};
		tts = new TextToSpeech(ctx.getApplicationContext(), initListener);
		// The engine may report its start before the constructor returns.
		applyLanguage();
	}

	public static synchronized void shutdown() {
		if (tts != null) {
			tts.shutdown();
		}
		tts = null;
		initListener = null;
		ready = false;
	}

	/**
	 * Stops reading and drops the queued texts.
	 */
	public static synchronized void clear() {
		if (isReady()) {
			tts.stop();
		}
	}

	/**
	 * Reads the text at once, dropping whatever was being read.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void speak(String text) {
		if (isReady()) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Queues the text after what is being read.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void speakMultiple(String text) {
		if (isReady()) {
			tts.speak(text, TextToSpeech.QUEUE_ADD, null);
		}
	}

	/**
	 * @param locale in the form ll_CC, e.g. "en_US"
	 */
	public static synchronized void setLanguage(String locale) {
		String[] parts = locale.split("_");
		language = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		applyLanguage();
	}

	private static void applyLanguage() {
		if (isReady() && language != null) {
			tts.setLanguage(language);
		}
	}

	private static boolean isReady() {
		return tts != null && ready;
	}
}
