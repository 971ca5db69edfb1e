package com.jaltabex.oscarsenior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jaltabex.oscarsenior.util.BooksParser;
import com.jaltabex.oscarsenior.util.BooksParser.Book;
import com.jaltabex.oscarsenior.util.LoudReader;
import com.jaltabex.oscarsenior.util.SettingsManager;
import com.jaltabex.oscarsenior.util.ViewFader;

import java.util.ArrayList;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BooksFragment extends ContentFragment {

	private ListView booksListView;
	private ListView chaptersListView;
	
	private ImageView volumeUpButton;
	private ImageView volumeStatus;
	private ImageView volumeDownButton;
	private ImageView readButton;
	private ImageView backButton;
	
	private WebView bookWebView;
	
	private View homeButton;
	
	private SettingsManager settingsManager;
	
	private ArrayList<Book> booksList;
	private Book currentBook;
	private String currentBookText;
	
	private View.OnClickListener chaptersToBooksListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewFader.crossfadeViews(chaptersListView, booksListView, 400);
			ViewFader.fadeOutView(backButton, 400, true);
		}
	};
	
	private View.OnClickListener textToChaptersListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			showControls(false);
			backButton.setOnClickListener(chaptersToBooksListener);
			ViewFader.crossfadeViews(bookWebView, chaptersListView, 400);
			LoudReader.clear();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		trackScreen("Books");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_books, container, false);

		View topPanelView = rootView.findViewById(R.id.top_panel);
		ViewGroup.LayoutParams layoutParams = topPanelView.getLayoutParams();
		layoutParams.height = MainActivity.topPanelHeight;
		topPanelView.setLayoutParams(layoutParams);
		
		homeButton = rootView.findViewById(R.id.button_home);
		layoutParams = homeButton.getLayoutParams();
		layoutParams.width = MainActivity.topPanelHeight;
		homeButton.setLayoutParams(layoutParams);

		booksListView = (ListView) rootView.findViewById(R.id.books_list);
		chaptersListView = (ListView) rootView.findViewById(R.id.books_chapters_list);
		
		volumeUpButton = (ImageView) rootView.findViewById(R.id.button_books_vol_up);
		volumeStatus = (ImageView) rootView.findViewById(R.id.button_books_volume);
		volumeDownButton = (ImageView) rootView.findViewById(R.id.button_books_vol_down);
		readButton = (ImageView) rootView.findViewById(R.id.button_books_read);
		backButton = (ImageView) rootView.findViewById(R.id.button_books_back);

		settingsManager = new SettingsManager(getActivity());
		
		booksList = BooksParser.getBooks(getActivity());
		booksListView.setAdapter(new BooksArrayAdapter(booksList));
		
		booksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ViewFader.fadeInView(backButton, 400);
				currentBook = booksList.get(position);
				ArrayList<String> chaptersList = new ArrayList<String>();
				for (int i = 0; i < currentBook.getChaptersCount(); i++) {
					chaptersList.add(getResources().getString(R.string.book_part) + " " + String.valueOf(i+1));
				}
				chaptersListView.setAdapter(new ChaptersArrayAdapter(chaptersList));

				chaptersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						showControls(true);
						openCurrentBookChapter(position);
					}
				});
				ViewFader.crossfadeViews(booksListView, chaptersListView, 400);
				backButton.setOnClickListener(chaptersToBooksListener);
			}

		});

		volumeUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingsManager.volumeVoiceUp();
				updateVolumeIcon();
				Tracker gaTracker = EasyTracker.getInstance(getActivity());
			    gaTracker.send(MapBuilder.createEvent("UI action", "Button pressed", "Volume up", null).build());
			}
		});
		
		volumeDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				settingsManager.volumeVoiceDown();
				updateVolumeIcon();
				Tracker gaTracker = EasyTracker.getInstance(getActivity());
			    gaTracker.send(MapBuilder.createEvent("UI action", "Button pressed", "Volume down", null).build());
			}
		});

		readButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Document doc = Jsoup.parse(currentBookText);
				Elements paragraphs = doc.body().select("p, h1, h2, h3, h4, h5, h6");
				for (Element p : paragraphs) {
				    LoudReader.speakMultiple(p.text());
				}
				Tracker gaTracker = EasyTracker.getInstance(getActivity());
			    gaTracker.send(MapBuilder.createEvent("UI action", "Button pressed", "Book read aloud", null).build());
			}
		});
		
		bookWebView = (WebView) rootView.findViewById(R.id.book_web_view);
		bookWebView.getSettings().setJavaScriptEnabled(false);
		bookWebView.getSettings().setSupportZoom(false);
		bookWebView.getSettings().setBuiltInZoomControls(false);
		bookWebView.getSettings().setDatabaseEnabled(false);
		bookWebView.getSettings().setDomStorageEnabled(false);

		bookWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		        return true;
		    }
		});
		
		
		rootView.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager()
	            	.beginTransaction()
	                	.replace(R.id.container, new HomeScreenFragment())
	                	.commit();
			}
		});


		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(remoteClickReceiver,
			new IntentFilter("clickScreen")
		);
		
		return rootView;
	}
	@Override
    public void onDestroy() {
         LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(remoteClickReceiver);
         super.onDestroy();
    }

	private BroadcastReceiver remoteClickReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context ctx, Intent intent) {
	    	String clickId = intent.getStringExtra("clickId");
	    	if (clickId.equals("home")) {
	    		homeButton.performClick();
	    	}
	    }
	};
	
	private void showControls(boolean value) {
		int animationDuration = 400;
		updateVolumeIcon();
		if (value) {
			ViewFader.fadeInView(volumeUpButton, animationDuration);
			ViewFader.fadeInView(volumeStatus, animationDuration);
			ViewFader.fadeInView(volumeDownButton, animationDuration);
			ViewFader.fadeInView(readButton, animationDuration);
		}
		else {
			ViewFader.fadeOutView(volumeUpButton, animationDuration, true);
			ViewFader.fadeOutView(volumeStatus, animationDuration, true);
			ViewFader.fadeOutView(volumeDownButton, animationDuration, true);
			ViewFader.fadeOutView(readButton, animationDuration, true);
		}
	}
	
	private void updateVolumeIcon() {
		int imageResource = getResources().getIdentifier("sound_" + settingsManager.getVolumeVoice(), "drawable", getActivity().getPackageName());
		volumeStatus.setImageResource(imageResource);
	}
	
	private class BooksArrayAdapter extends ArrayAdapter<Book> {

		ArrayList<Book> books;
		
		private BooksArrayAdapter(ArrayList<Book> books) {
			super(getActivity(), R.layout.entry_book, books);
			this.books = books;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			View rootView = inflater.inflate(R.layout.entry_book, parent, false);
					
			TextView authorTextView = (TextView) rootView.findViewById(R.id.book_author);
			TextView titleTextView = (TextView) rootView.findViewById(R.id.book_title);
			
			Book book = books.get(position);
			
			authorTextView.setText(book.getAuthor());
			titleTextView.setText(book.getTitle());
			
			return rootView;
		}	
	}

	@Override
	public void refreshTexts() {
	}
	
	private void openCurrentBookChapter(int chapterId) {

		final String cssStyle = "<style>" +
								"body { font-size: 250%; }" +
								" p { text-align: justify; }" +
						   		"<style>";
		
		currentBookText = BooksParser.getBookText(currentBook, chapterId);
		bookWebView.loadDataWithBaseURL(null, currentBookText + cssStyle, "text/html", "UTF-8", null);

		ViewFader.crossfadeViews(chaptersListView, bookWebView, 400);
		backButton.setOnClickListener(textToChaptersListener);
	}

	private class ChaptersArrayAdapter extends ArrayAdapter<String> {

		ArrayList<String> chapters;
		
		private ChaptersArrayAdapter(ArrayList<String> chapters) {
			super(getActivity(), R.layout.entry_book_chapter, chapters);
			this.chapters = chapters;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			View rootView = inflater.inflate(R.layout.entry_book_chapter, parent, false);
					
			TextView chapterTextView = (TextView) rootView.findViewById(R.id.chapter);
			chapterTextView.setText(chapters.get(position));
			
			return rootView;
		}
	}

	@Override
	public String getScreenName() {
		return "books";
	}

	@Override
	public JSONObject getScreenInfo() {
		return new JSONObject();
	}
}
