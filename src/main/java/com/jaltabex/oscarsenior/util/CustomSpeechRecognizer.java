package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Listens for one utterance as soon as it is constructed and hands the recognised texts to the
 * listener on the UI thread. The Bundle holds SpeechRecognizer.RESULTS_RECOGNITION only when
 * something was recognised; on an error, no match or no recognizer on the device it is empty.
 */
public class CustomSpeechRecognizer implements RecognitionListener {

	public interface OnResultsListener {
		void onResults(Bundle results);
	}

	private final OnResultsListener listener;
	private SpeechRecognizer recognizer = null;

	public CustomSpeechRecognizer(Context ctx, OnResultsListener listener) {
		this.listener = listener;

		if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
			deliver(new Bundle());
			return;
		}

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// The stored locale is ll_CC; the recognizer takes a language tag ll-CC.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, new SettingsManager(ctx).getLocale().replace('_', '-'));
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());

		recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
		recognizer.setRecognitionListener(this);
		recognizer.startListening(intent);
	}

	/**
	 * Passes the results on once, on the UI thread, and frees the recognizer.
	 */
	private void deliver(final Bundle results) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (recognizer != null) {
					recognizer.destroy();
					recognizer = null;
				}
				listener.onResults(results);
			}
		});
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (texts == null || texts.isEmpty()) {
			deliver(new Bundle());
		} else {
			deliver(results);
		}
	}

	@Override
	public void onError(int error) {
		deliver(new Bundle());
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
