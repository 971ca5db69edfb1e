/*
 * Builds one contact's screen, swapping three layouts (main, messages, pictures) into a single
 * content container, with a fixed top panel above them. onCreate reads the contact's name and
 * starts loaders that count unread messages and unseen pictures. onCreateView builds the top
 * panel, starts the loaders that feed the message, picture-grid and slideshow cursor adapters, and
 * shows the start layout from the arguments. A typed or spoken message goes through a check panel
 * before it is emitted on the socket and stored locally, and a photo goes through camera overlays
 * to an upload thread. Local broadcasts drive remote clicks and scrolling to new messages; the
 * static isCalling and isPhotographing flags guard calls and the camera across every instance.
 */
package com.jaltabex.oscarsenior;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jaltabex.oscarsenior.util.ConnectivityInfo;
import com.jaltabex.oscarsenior.util.CustomSpeechRecognizer;
import com.jaltabex.oscarsenior.util.LoudReader;
import com.jaltabex.oscarsenior.util.OutgoingCallDialog;
import com.jaltabex.oscarsenior.util.PictureUploadThread;
import com.jaltabex.oscarsenior.util.SmoothViewPager;
import com.jaltabex.oscarsenior.util.ViewFader;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailFragment extends ContentFragment {

    /**
     * Valid values for the start-layout argument, also reported as "layout" by getScreenInfo;
     * onCreateView treats any other value as LAYOUT_MAIN.
     */
    public static final int LAYOUT_MAIN = 1;
    public static final int LAYOUT_MESSAGES = 2;
    public static final int LAYOUT_PICTURES = 3;

    /*===================
         Loader IDs
     ===================*/
    private static final int LOADER_ID_MESSAGES = 2;
    /**
     * Each ID must stay unique within this fragment's LoaderManager. The three callback classes
     * below act only when loader.getId() matches their own constant, so renumbering must keep them
     * in step.
     */
    private static final int LOADER_ID_PICTURES = 3;
    private static final int LOADER_ID_SLIDESHOW = 4;
    private static final int LOADER_ID_ONLINE_STATUS = 5;
    private static final int LOADER_ID_UNREAD_MESSAGES = 6;
    private static final int LOADER_ID_UNSEEN_PICTURES = 7;

    /**
     * Milliseconds between automatic slideshow steps, passed to Handler.postDelayed.
     */
    private static final int SLIDESHOW_PLAY_INTERVAL = 4000;

    /**
     * Argument keys read back in onCreate; the one-argument newInstance leaves KEY_START_LAYOUT
     * unset, so LAYOUT_MAIN applies.
     */
    private static final String KEY_CONTACT_ID = "key.contactId";
    private static final String KEY_START_LAYOUT = "key.startLayout";
    /**
     * Static, so the flags are shared by every instance in the process. isCalling ignores call
     * taps for one second after a call starts; isPhotographing blocks a second camera open until
     * the camera has been released.
     */
    private static boolean isCalling = false;
    private static boolean isPhotographing = false;

    private View root;
    private RelativeLayout contentView;
    private View homeButton;
    private String contactName;
    private String contactId;
    private String myId;
    /**
     * Set when the message input raises the soft keyboard and cleared after the keyboard is
     * hidden; the home and thumbnail handlers test it before leaving a layout.
     */
    private IBinder windowToken = null;
    private Handler handler;
    /**
     * Bound only when the main layout is inflated and null before that. After a switch they keep
     * pointing at the last main layout's views, so count updates land on views that are no longer
     * shown until showMainLayout rebinds them.
     */
    private TextView messagesCounter;
    private TextView picturesCounter;
    private ImageView thumbnailView;
    private PicturesCursorAdapter picturesAdapter;
    private MessagesCursorAdapter messagesAdapter;
    private PicturesSlideshowCursorAdapter picturesSlideshowAdapter;
    /**
     * Each is assigned only when its layout is built. messagesList stays non-null after the
     * message view is replaced, which is what showMessageCheck and incomingMessageReceiver test.
     */
    private SmoothViewPager picturesSlideshow;
    private VerticalViewPager messagesList;
    /**
     * Rebuilt on every picture-view layout; it reposts itself on handler, and the play/pause and
     * switch buttons remove it with handler.removeCallbacks.
     */
    private Runnable slideshowPlayer;

    /**
     * startLayout comes from the arguments and is used once in onCreateView; currentLayout records
     * the layout shown last, for getScreenInfo.
     */
    private int startLayout = LAYOUT_MAIN;
    private int currentLayout = LAYOUT_MAIN;

    /**
     * Stores the contact ID and start layout as arguments, so the values survive the framework
     * recreating the fragment.
     */
    public static ContactDetailFragment newInstance(String contactId, int startLayout) {
        ContactDetailFragment fragment = new ContactDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID, contactId);
        args.putInt(KEY_START_LAYOUT, startLayout);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves out the start layout, so onCreate's getInt default selects LAYOUT_MAIN.
     */
    public static ContactDetailFragment newInstance(String contactId) {
        ContactDetailFragment fragment = new ContactDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID, contactId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor; all state arrives
     * through the arguments bundle.
     */
    public ContactDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments contactId stays null and startLayout keeps LAYOUT_MAIN.
        if (getArguments() != null) {
            contactId = getArguments().getString(KEY_CONTACT_ID);
            startLayout = getArguments().getInt(KEY_START_LAYOUT, LAYOUT_MAIN);
        }

        // Retrieve the contact name
        Cursor c = getActivity().getContentResolver().query(
                DatabaseContentProvider.CONTENT_URI_CONTACTS,
                new String[]{ "_id", "userid", "first", "second" },
                "userid = ?",
                new String[]{ contactId },
                null);
        // The contact row must exist, because the first row is read without checking moveToFirst.
        // The name is columns 2 and 3 of the projection ("first" and "second") joined by a single
        // space.
        c.moveToFirst();
        contactName = c.getString(2) + " " + c.getString(3);
        c.close();

        // Created on the UI thread, so every runnable posted to it later (slideshow steps, delayed
        // scrolls) runs on the UI thread.
        handler = new Handler();

        // Retrieve the current user ID
        myId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("userId", null);

        /*=====================================
             Display the number of unread messages
             and unseen pictures this contact sent us
         =====================================*/
        getLoaderManager().initLoader(LOADER_ID_UNREAD_MESSAGES, null,
                new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        // Counts this contact's messages with seen = 0; the cursor's row count is
                        // the counter value. showMainLayout calls notifyChange on this URI to make
                        // the loader query again.
                        return new CursorLoader(getActivity(),
                                DatabaseContentProvider.CONTENT_URI_MESSAGES,
                                new String[]{ "_id", "seen" },
                                "sender = ? AND seen = ?",
                                new String[]{ contactId, "0" },
                                null);
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                        // The counter exists only once the main layout is inflated. A count of
                        // zero shows empty text rather than "0"; for example, 3 rows show "3".
                        if(messagesCounter != null) {
                            // Update the unread message count
                            if(cursor.getCount() > 0)
                                messagesCounter.setText(String.valueOf(cursor.getCount()));
                            else
                                messagesCounter.setText("");
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                        if(messagesCounter != null)
                            messagesCounter.setText("");
                    }
                });
        getLoaderManager().initLoader(LOADER_ID_UNSEEN_PICTURES, null,
                new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        // Same counting query as for messages, run against the pictures table.
                        return new CursorLoader(getActivity(),
                                DatabaseContentProvider.CONTENT_URI_PICTURES,
                                new String[]{ "_id", "seen" },
                                "sender = ? AND seen = ?",
                                new String[]{ contactId, "0" },
                                null);
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                        // Same rule as the message counter: empty text for zero, otherwise the row
                        // count.
                        if(picturesCounter != null) {
                            // Update the unseen picture count
                            if(cursor.getCount() > 0)
                                picturesCounter.setText(String.valueOf(cursor.getCount()));
                            else
                                picturesCounter.setText("");
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                        if(picturesCounter != null)
                            picturesCounter.setText("");
                    }
                });

        // Both receivers are registered here and unregistered in onDestroy, so they live as long
        // as the fragment rather than its view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                incomingMessageReceiver,
                new IntentFilter("incomingMessage"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                incomingPictureReceiver,
                new IntentFilter("incomingPicture"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so returning to this screen reports it again.
        trackScreen("Contact Detail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_contact_detail, container, false);

        /*=========================================
            Fit the layout to the current screen
         =========================================*/
        // Top panel
        View topPanel = root.findViewById(R.id.top_panel);
        // Height and widths all come from MainActivity.topPanelHeight, so the home button and the
        // thumbnail end up square at the panel's height.
        ViewGroup.LayoutParams lp = topPanel.getLayoutParams();
        lp.height = MainActivity.topPanelHeight;
        topPanel.setLayoutParams(lp);

        // Home button
        homeButton = root.findViewById(R.id.button_home);
        lp = homeButton.getLayoutParams();
        lp.width = MainActivity.topPanelHeight;
        homeButton.setLayoutParams(lp);

        // Heading
        TextView heading = (TextView) root.findViewById(R.id.heading);
        // contactName must already be set, which onCreate guarantees because it runs before
        // onCreateView.
        heading.setText(contactName);

        // Thumbnail
        thumbnailView = (ImageView) root.findViewById(R.id.contact_thumbnail);
        lp = thumbnailView.getLayoutParams();
        lp.width = MainActivity.topPanelHeight;
        thumbnailView.setLayoutParams(lp);

        // Load the thumbnail picture
        ImageLoader.getInstance().displayImage(
                "http://profile-pictures.example/" + contactId + "/profile.jpg",
                thumbnailView,
                OscarApplication.imageDisplayOptions);

        // Hidden on the main layout; the message and picture layouts make it visible and use it as
        // the way back to the main layout.
        thumbnailView.setVisibility(View.GONE);

        // Content
        contentView = (RelativeLayout) root.findViewById(R.id.contact_content);

        // Initialize the pictures adapter
        picturesAdapter = new PicturesCursorAdapter(getActivity(), null, 0);
        // The adapter must exist before initLoader, because for a loader that already holds data
        // initLoader can deliver it at once to the callbacks, and they call swapCursor on this
        // adapter.
        getLoaderManager().initLoader(LOADER_ID_PICTURES, null, new PicturesLoaderCallbacks());
        // Keeps the "no pictures" placeholder in step with the grid's data. It is removed in
        // onDestroyView because each new view creates a new adapter.
        picturesAdapter.registerDataSetObserver(picturesObserver);
        // The slideshow gets its own loader with the same query and order as the grid, so each
        // adapter owns a cursor and a grid position matches the same slideshow page.
        picturesSlideshowAdapter = new PicturesSlideshowCursorAdapter(getActivity(), null);
        getLoaderManager().initLoader(LOADER_ID_SLIDESHOW, null, new PicturesSlideshowLoaderCallbacks());

        // Initialize the messages adapter
        messagesAdapter = new MessagesCursorAdapter(getActivity(), null, myId);
        // The adapter receives myId, the only information it is given about the current user.
        getLoaderManager().initLoader(LOADER_ID_MESSAGES, null, new MessagesLoaderCallbacks());

        /*==============================
             Show the initial layout
         ==============================*/
        switch(startLayout) {
            // The message layout opened at start passes delay = true, so the scroll to the last
            // message is posted 250 ms later instead of running against an adapter whose loader
            // was started only a few lines earlier.
            case LAYOUT_MESSAGES:
                showMessageViewLayout(true);
                break;
            case LAYOUT_PICTURES:
                showPictureViewLayout();
                break;
            case LAYOUT_MAIN:
            default:
                showMainLayout();
                break;
        }

        /*============================
              Navigation buttons
         ============================*/
        root.findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first if the message input opened it, then swaps this
                // fragment for the home screen.
                if(windowToken != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(windowToken, 0);
                    windowToken = null;
                }
                    // replace without addToBackStack, so Back does not return to this screen.
                    getFragmentManager().beginTransaction()
                        .replace(R.id.container, new HomeScreenFragment())
                        .commit();
            }
        });

        /*=====================================
            Display the online status of the contact
         =====================================*/
        getLoaderManager().initLoader(LOADER_ID_ONLINE_STATUS, null,
                new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Reads the contact's "online" column; the loader delivers again whenever the
                // provider notifies a change to the contacts URI.
                return new CursorLoader(
                        getActivity(),
                        DatabaseContentProvider.CONTENT_URI_CONTACTS,
                        new String[] {
                                "_id",
                                "userid",
                                "online"
                        },
                        "userid = ?",
                        new String[] { contactId },
                        null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                Log.d("TEST", "UserStatus onLoadFinished");
                // Assumes the contact row exists, as in onCreate.
                cursor.moveToFirst();

                // The connection counts as available only when every check passes: a network type
                // other than "none", a socket that exists and reports connected, and the service's
                // isConnected flag.
                boolean connUnavailable = true;
                if(!ConnectivityInfo.getConnectionType(getActivity()).equals("none")
                        && SocketConnectionService.socket != null
                        && SocketConnectionService.socket.isConnected()
                        && SocketConnectionService.isConnected) {
                    connUnavailable = false;
                }

                boolean isOnline;
                // Any positive value in the "online" column (index 2) counts as online.
                if(cursor.getInt(2) > 0)
                    isOnline = true;
                else
                    isOnline = false;

                // contact_photo exists only in the main layout. In the other layouts the check
                // fails and the thumbnail's background is not updated either. An unavailable
                // connection wins over the online flag.
                ImageView contactPhotoView = (ImageView) root.findViewById(R.id.contact_photo);
                // Update the UI
                if(contactPhotoView != null) {
                    if(connUnavailable) {
                        contactPhotoView.setBackgroundResource(R.drawable.bg_contact_not_connected);
                        thumbnailView.setBackgroundResource(R.drawable.bg_contact_not_connected);
                    }
                    else if(isOnline) {
                        contactPhotoView.setBackgroundResource(R.drawable.bg_contact_online);
                        thumbnailView.setBackgroundResource(R.drawable.bg_contact_online);
                    }
                    else {
                        contactPhotoView.setBackgroundResource(R.drawable.bg_contact_offline);
                        thumbnailView.setBackgroundResource(R.drawable.bg_contact_offline);
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // On reset both views fall back to the sky-blue background, again only while the
                // main layout is shown.
                ImageView contactPhotoView = (ImageView) root.findViewById(R.id.contact_photo);
                if(contactPhotoView != null) {
                    contactPhotoView.setBackgroundResource(R.drawable.bg_skyblue);
                    thumbnailView.setBackgroundResource(R.drawable.bg_skyblue);
                }
            }
        });

        // Registered on every view creation; it is removed only in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                remoteClickReceiver,
                new IntentFilter("clickScreen"));

        return root;
    }

    @Override
    public void onDestroyView() {
        // Stops the observer from reaching views that are being destroyed; the adapter it belongs
        // to is replaced on the next onCreateView.
        picturesAdapter.unregisterDataSetObserver(picturesObserver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters all three receivers, including remoteClickReceiver, which was registered in
        // onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(incomingMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(incomingPictureReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(remoteClickReceiver);
        super.onDestroy();
    }

    /*=================================================================
                                Main layout
     =================================================================*/
    private void showMainLayout() {

        // Clears the previous layout so that only one layout lives in contentView.
        // LoudReader.clear is called only on this path.
        contentView.removeAllViews();
        LoudReader.clear();

        /*=====================================
             Show the main layout elements
         =====================================*/
        // Heading
        ((TextView)root.findViewById(R.id.heading)).setBackgroundResource(R.drawable.bg_purple);
        // Thumbnail
        thumbnailView.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflating with contentView as the root attaches the layout and returns contentView
        // itself, so every lookup on "layout" searches the whole container.
        View layout = inflater.inflate(R.layout.layout_contact_main, contentView);

        // Profile picture
        ImageView contactPhotoView = (ImageView) layout.findViewById(R.id.contact_photo);
        ImageLoader.getInstance().displayImage(
                "http://profile-pictures.example/" + contactId + "/profile.jpg",
                contactPhotoView,
                OscarApplication.imageDisplayOptions);
        // Rebinds the counters to the new views, which are empty until the count loaders deliver
        // again.
        messagesCounter = (TextView) layout.findViewById(R.id.messages_counter);
        picturesCounter = (TextView) layout.findViewById(R.id.pictures_counter);

        // Force to recount the messages and pictures
        getActivity().getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_MESSAGES, null);
        getActivity().getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_PICTURES, null);

        /*=====================================
                Connect the buttons
         =====================================*/
        // Switch to picture view
        View.OnClickListener pictureViewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureViewLayout();
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent(
                        "UI action",
                        "Button pressed",
                        "Pictures - View",
                        null).build());
            }
        };
        // Both picture buttons share one listener, so either opens the picture view and sends the
        // same analytics event.
        layout.findViewById(R.id.button_picture).setOnClickListener(pictureViewListener);
        layout.findViewById(R.id.button_picture_view).setOnClickListener(pictureViewListener);
        // Take a picture
        layout.findViewById(R.id.button_picture_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path runs if either a rear or a front camera feature is reported.
                boolean hasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
                boolean hasFrontCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

                if(!hasCamera && !hasFrontCamera)
                    Toast.makeText(getActivity(), R.string.picture_no_camera, Toast.LENGTH_LONG).show();
                else {
                    // Set before the camera opens and cleared only after the camera is released
                    // from the exit or send button, so taps in between are ignored.
                    if(!isPhotographing) {
                        isPhotographing = true;
                        startCamera();
                    }
                }
            }
        });

        // Video call listener
        View.OnClickListener videoCallListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: the flag is set, the call starts, and a background thread clears the
                // flag after 1000 ms. For example, a second tap 300 ms after the first starts no
                // second call.
                if(!isCalling) {
                    isCalling = true;
                    startOutgoingCall(true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch(InterruptedException e) {
                                e.printStackTrace();
                            }
                            isCalling = false;
                        }
                    }).start();
                }
            }
        };

        // Voice call listener
        View.OnClickListener voiceCallListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same one-second guard as the video listener, with video = false.
                if(!isCalling) {
                    isCalling = true;
                    startOutgoingCall(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch(InterruptedException e) {
                                e.printStackTrace();
                            }
                            isCalling = false;
                        }
                    }).start();
                }
            }
        };

        // Connect video call buttons
        layout.findViewById(R.id.button_call).setOnClickListener(videoCallListener);
        // The plain call button shares the video listener, so a generic call starts a video call.
        layout.findViewById(R.id.button_call_video).setOnClickListener(videoCallListener);
        // Connect voice call buttons
        layout.findViewById(R.id.button_call_voice).setOnClickListener(voiceCallListener);
        // Switch to message view
        layout.findViewById(R.id.button_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the message view without the 250 ms delay, so it jumps straight to the
                // last message.
                showMessageViewLayout();
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent(
                        "UI action",
                        "Button pressed",
                        "Messages",
                        null).build());
            }
        });
        // Speak a message
        layout.findViewById(R.id.button_message_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakNewMessage();
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent(
                        "UI action",
                        "Button pressed",
                        "Messages - Speak new",
                        null).build());
            }
        });
        // Write a message
        layout.findViewById(R.id.button_message_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeNewMessage();
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent(
                        "UI action",
                        "Button pressed",
                        "Messages - Write new",
                        null).build());
            }
        });

        // Reset the missed call counter for the contact
        resetMissedCalls();

        // Every time the main layout is shown, resetMissedCalls sets the contact's missed-call
        // count to zero just before this line.
        currentLayout = LAYOUT_MAIN;
    }

    /*=================================================================
                                Picture view
     =================================================================*/
    private void showPictureViewLayout() {

        // Same replace-in-place step as the main layout; nothing from the previous layout
        // survives.
        contentView.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // As in the main layout, the returned view is contentView, so lookups search the whole
        // container.
        View layout = inflater.inflate(R.layout.layout_picture_view, contentView);

        // Fit the tools panel to the current screen
        View toolsPanel = layout.findViewById(R.id.tools_panel);
        // The tools panel takes the top panel's height as its width, so the sizing stays uniform
        // across screens.
        ViewGroup.LayoutParams lp = toolsPanel.getLayoutParams();
        lp.width = MainActivity.topPanelHeight;
        toolsPanel.setLayoutParams(lp);

        // Top panel elements
        ((TextView) root.findViewById(R.id.heading)).setBackgroundResource(R.drawable.bg_green);
        // The thumbnail acts as the back button to the main layout while pictures are shown.
        thumbnailView.setVisibility(View.VISIBLE);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainLayout();
            }
        });

        // Check if we have any pictures
        View noPicturesPlaceholder = contentView.findViewById(R.id.pictures_none);
        // Sets the placeholder from the adapter's current count; later changes are handled by
        // picturesObserver.
        if(picturesAdapter.getCount() == 0)
            noPicturesPlaceholder.setVisibility(View.VISIBLE);
        else
            noPicturesPlaceholder.setVisibility(View.GONE);

        // The slideshow comes from this layout, found through root, and uses the adapter with its
        // own cursor.
        picturesSlideshow = (SmoothViewPager) root.findViewById(R.id.pictures_slideshow);
        picturesSlideshow.setAdapter(picturesSlideshowAdapter);
        picturesSlideshow.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every selected page, whether swiped, stepped or auto-played, goes through
                // checkUnseenPicture, which marks the picture as seen.
                checkUnseenPicture(position);
            }
        });

        /*===============================================
                 Initialize the pictures grid view
         ===============================================*/
        GridView picturesGrid = (GridView) layout.findViewById(R.id.pictures_grid);
        // Grid and slideshow load the same rows in the same "filename DESC" order, so a grid
        // position can be used directly as a slideshow page index.
        picturesGrid.setAdapter(picturesAdapter);
        // Display the selected picture in the slideshow
        picturesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the slideshow at the tapped picture only when it is hidden. The page is
                // set without animation before the 400 ms fade, and the picture is marked seen
                // here because no page change may fire.
                if(picturesSlideshow.getVisibility() == View.GONE) {
                    picturesSlideshow.setCurrentItem(position, false);
                    ViewFader.fadeInView(picturesSlideshow, 400);
                    showPictureSlideshowButtons(true, 400);
                    // Update the seen status
                    checkUnseenPicture(position);
                }
            }
        });
        // Both pause flags are false, so image loading continues while the grid scrolls or flings.
        picturesGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));

        /*=====================================
                Switch to slideshow
         =====================================*/
        ImageView slideshowSwitchButton = (ImageView) layout.findViewById(R.id.button_pictures_switch);
        // The "picures" IDs are used as they stand in the layout resources.
        ImageView slideshowPrevButton = (ImageView) layout.findViewById(R.id.button_picures_prev);
        ImageView slideshowNextButton = (ImageView) layout.findViewById(R.id.button_picures_next);
        final ImageView slideshowAnimButton = (ImageView) layout.findViewById(R.id.button_pictures_slideshow);
        slideshowSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when there are no pictures. Hiding the slideshow also stops
                // auto-play and puts the button back to its play state, so playback never
                // continues behind the grid.
                if(picturesAdapter.getCount() != 0) {
                    if (picturesSlideshow.getVisibility() == View.GONE) {
                        ViewFader.fadeInView(picturesSlideshow, 400);
                        showPictureSlideshowButtons(true, 400);
                    } else {
                        ViewFader.fadeOutView(picturesSlideshow, 400);
                        showPictureSlideshowButtons(false, 400);
                        slideshowAnimButton.setImageResource(R.drawable.ic_play);
                        slideshowAnimButton.setTag("ic_play");
                        handler.removeCallbacks(slideshowPlayer);
                    }
                }
            }
        });

        // Previous and next buttons
        slideshowPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back with animation; index 0 has no previous page, so nothing happens
                // there.
                int index = picturesSlideshow.getCurrentItem();
                if(index > 0)
                    picturesSlideshow.setCurrentItem(index - 1, true);
            }
        });
        slideshowNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = picturesSlideshow.getCurrentItem();
                // Steps forward with animation; the auto-play runnable below uses this button
                // through performClick.
                if(index < picturesSlideshowAdapter.getCount())
                    picturesSlideshow.setCurrentItem(index + 1, true);
            }
        });
        // Play the slideshow
        slideshowPlayer = new Runnable() {
            @Override
            public void run() {
                // Each run steps forward and reposts itself while the next button is visible and
                // the pager is not on the last page; otherwise it restores the play icon and
                // stops. For example, with 3 pictures starting at page 0: at 4 s page 1, at 8 s
                // page 2, at 12 s it sees the last page and stops.
                if(slideshowNextButton.getVisibility() == View.VISIBLE
                        && picturesSlideshow.getCurrentItem() != (picturesSlideshowAdapter.getCount() - 1)) {
                    slideshowNextButton.performClick();
                    handler.postDelayed(slideshowPlayer, SLIDESHOW_PLAY_INTERVAL);
                }
                else {
                    slideshowAnimButton.setImageResource(R.drawable.ic_play);
                    slideshowAnimButton.setTag("ic_play");
                }
            }
        };
        // Animate the slideshow
        slideshowAnimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's tag string holds the play state, so the layout must give this button
                // an initial tag of "ic_play" or "ic_pause".
                if (v.getTag().toString().equals("ic_play")) {
                    ((ImageView)v).setImageResource(R.drawable.ic_pause);
                    v.setTag("ic_pause");
                    // The first step comes one full interval after the tap, not immediately.
                    handler.postDelayed(slideshowPlayer, SLIDESHOW_PLAY_INTERVAL);
                }
                else if (v.getTag().toString().equals("ic_pause")) {
                    ((ImageView)v).setImageResource(R.drawable.ic_play);
                    v.setTag("ic_play");
                    handler.removeCallbacks(slideshowPlayer);
                }
            }
        });

        // Recorded after all wiring, so getScreenInfo reports the picture view only once it is
        // fully built.
        currentLayout = LAYOUT_PICTURES;
    }

    /*=================================================================
                                Message view
     =================================================================*/
    private void showMessageViewLayout() {
        // Without a delay the method jumps to the last message straight away.
        showMessageViewLayout(false);
    }
    /**
     * delay = true posts the scroll 250 ms later; otherwise the adapter is notified and the pager
     * jumps straight away.
     */
    private void showMessageViewLayout(final boolean delay) {

        // Same replace-in-place step as the other layouts.
        contentView.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The returned view is contentView again, so later lookups search the whole container.
        View layout = inflater.inflate(R.layout.layout_message_view, contentView);

        // Fit the tools panel to current screen size
        View toolsPanel = layout.findViewById(R.id.tools_panel);
        ViewGroup.LayoutParams lp = toolsPanel.getLayoutParams();
        lp.width = MainActivity.topPanelHeight;
        toolsPanel.setLayoutParams(lp);

        // Top panel elements
        ((TextView) root.findViewById(R.id.heading)).setBackgroundResource(R.drawable.bg_skyblue);
        // The thumbnail becomes the back button to the main layout while messages are shown.
        thumbnailView.setVisibility(View.VISIBLE);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any keyboard the message input raised before leaving, since the input is
                // about to be removed.
                if(windowToken != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(windowToken, 0);
                    windowToken = null;
                }
                showMainLayout();
            }
        });

        /*=====================================
                     Connect buttons
         =====================================*/
        // Speak a message
        layout.findViewById(R.id.button_message_speak).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speakNewMessage();
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent(
                        "UI action",
                        "Button pressed",
                        "Messages - Speak new",
                        null).build());
            }
        });
        // Write a message
        layout.findViewById(R.id.button_message_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeNewMessage();
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent(
                        "UI action",
                        "Button pressed",
                        "Messages - Write new",
                        null).build());
            }
        });

        // Scroll through the messages
        messagesList = (VerticalViewPager) layout.findViewById(R.id.messages_list);
        // Messages are sorted by timestamp ascending, so the last index holds the newest message.
        messagesList.setAdapter(messagesAdapter);

        // Check if we have unread messages
        messagesList.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Columns follow MessagesLoaderCallbacks' projection: index 0 is _id and index 5 is
            // seen. Selecting a page with seen = 0 writes seen = 1 for that row.
            @Override
            public void onPageSelected(final int position) {
                // Update the seen status
                Cursor c = messagesAdapter.getCursor();
                if (c != null) {
                    c.moveToPosition(position);
                    boolean unseen = c.getInt(5) == 0;
                    String messageId = c.getString(0);

                    if(unseen) {
                        ContentValues values = new ContentValues();
                        values.put("seen", 1);
                        // Update the row
                        getActivity().getContentResolver().update(
                                DatabaseContentProvider.CONTENT_URI_MESSAGES,
                                values,
                                "_id = ?",
                                new String[]{ messageId });
                    }
                }
            }
        });

        // If there is only one message, mark it as seen here
        if(messagesAdapter.getCount() == 1) {
            Cursor c = messagesAdapter.getCursor();
            if(c == null)
                return;
            c.moveToFirst();
            boolean unseen = c.getInt(5) == 0;
            String messageId = c.getString(0);

            if(unseen) {
                ContentValues values = new ContentValues();
                values.put("seen", 1);
                // Update the row
                getActivity().getContentResolver().update(
                        DatabaseContentProvider.CONTENT_URI_MESSAGES,
                        values,
                        "_id = ?",
                        new String[]{ messageId });
            }
        }

        // Show the last message
        if(delay) {
            // Scrolls to the last index (count - 1); for example, 5 messages show item 4.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messagesList.setCurrentItem(messagesList.getAdapter().getCount() - 1, false);
                }
            }, 250);
        }
        else {
            // Notifies first so the pager knows the current count before jumping to the last
            // index.
            messagesList.getAdapter().notifyDataSetChanged();
            messagesList.setCurrentItem(messagesList.getAdapter().getCount() - 1, false);
        }


        // Read the selected message aloud
        layout.findViewById(R.id.button_message_read_aloud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(messagesAdapter.getCount() != 0 && messagesList != null) {
                    // The adapter must tag each page's body text "message_view_" plus its
                    // position; for example, page 2 is found by "message_view_2".
                    TextView messageBodyView = (TextView) messagesList.findViewWithTag("message_view_" + messagesList.getCurrentItem());
                    LoudReader.speak(messageBodyView.getText().toString());
                    EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent(
                            "UI action",
                            "Button pressed",
                            "Message read aloud",
                            null).build());
                }
            }
        });

        // Set last, once the message view is fully wired.
        currentLayout = LAYOUT_MESSAGES;
    }

    /*=================================================================
                             Writing messages
     =================================================================*/
    private void speakNewMessage() {
        // Only the first recognition result is used. It goes to the check panel with fromSpeech =
        // true, so "change" starts listening again rather than opening the keyboard.
        new CustomSpeechRecognizer(getActivity(), new CustomSpeechRecognizer.OnResultsListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // A null list, a null first entry or an empty first string shows the no-results
                // toast instead.
                if(data != null && data.get(0) != null && !data.get(0).isEmpty()) {
                    String messageBody = data.get(0);
                    // Check the message before sending
                    showMessageCheck(messageBody, true);
                }
                else
                    Toast.makeText(getActivity(), R.string.microphone_no_results, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void writeNewMessage() {
        // Starts with an empty input; the "change" path passes the earlier text instead.
        writeNewMessage("");
    }
    /**
     * Works only in a layout that holds a message_input view; without one the call does nothing.
     */
    private void writeNewMessage(String initialText) {

        // Both listeners below are set again on every call, replacing the previous ones.
        final EditText messageInput = (EditText) contentView.findViewById(R.id.message_input);

        if(messageInput != null) {
            messageInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consumed = false;
                    // Enter sends the text to the check panel instead of inserting a newline.
                    // Empty text shows a toast and keeps the input open. The key is consumed
                    // either way.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        String text = messageInput.getText().toString();
                        if (text.isEmpty())
                            Toast.makeText(getActivity(), R.string.message_empty, Toast.LENGTH_LONG).show();
                        else {
                            messageInput.setVisibility(View.GONE);
                            // Check the message before sending
                            showMessageCheck(text, false);
                        }

                        // Returning true for Enter stops the EditText from handling the key
                        // itself.
                        consumed = true;
                    }
                    return consumed;
                }
            });

            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Saved so that the home and thumbnail handlers can hide the keyboard later.
            windowToken = messageInput.getWindowToken();
            messageInput.setText(initialText);
            // Places the cursor after the initial text; for example, "Hello" puts it at 5.
            messageInput.setSelection(initialText.length());
            messageInput.setVisibility(View.VISIBLE);
            messageInput.requestFocus();
            messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consumed = false;
                    // Keyboard Done follows the same rules as Enter and also hides the keyboard
                    // and clears the saved token.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String text = messageInput.getText().toString();
                        if (text.isEmpty())
                            Toast.makeText(getActivity(), R.string.message_empty, Toast.LENGTH_LONG).show();
                        else {
                            messageInput.setVisibility(View.GONE);
                            if(windowToken != null) {
                                imm.hideSoftInputFromWindow(windowToken, 0);
                                windowToken = null;
                            }
                            // Check the message before sending
                            showMessageCheck(text, false);
                        }

                        consumed = true;
                    }
                    return consumed;
                }
            });
            // SHOW_IMPLICIT asks the system to show the keyboard without forcing it.
            imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows the text for confirmation and wires the send and change buttons. fromSpeech decides
     * which input method "change" returns to.
     */
    private void showMessageCheck(String message, boolean fromSpeech) {

        // Does nothing when the current layout has no message_check view.
        View messageCheck = contentView.findViewById(R.id.message_check);
        if(messageCheck != null) {

            // Adjust the message check panel width to the current screen
            View messageCheckPanel = messageCheck.findViewById(R.id.message_check_panel);
            // The panel's width matches the top panel's height, like the tools panels.
            ViewGroup.LayoutParams lp = messageCheckPanel.getLayoutParams();
            lp.width = MainActivity.topPanelHeight;
            messageCheckPanel.setLayoutParams(lp);

            // Show the message
            TextView messageView = (TextView) messageCheck.findViewById(R.id.message_text);
            messageView.setText(message);
            // Adjust the text size according to its length
            int length = message.length();
            // Font size falls as the text grows: up to 30 characters 100sp, 31–50 80sp, 51–75
            // 65sp, 76–100 50sp, longer 40sp. For example, 60 characters get 65sp.
            if(length <= 30)
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
            else if(length > 30 && length <= 50)
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80);
            else if(length > 50 && length <= 75)
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 65);
            else if(length > 75 && length <= 100)
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            else
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);

            // Send the message
            messageCheck.findViewById(R.id.message_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Instantiate the date formatter
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("Zulu"));
                    // Format the current date
                    String created = sdf.format(new Date());

                    try {
                        // The payload object is wrapped in a one-element array before it is
                        // emitted.
                        JSONObject payload = new JSONObject();
                        payload.put("message", message);
                        payload.put("id", contactId);

                        JSONArray arr = new JSONArray();
                        arr.put(payload);

                        // Send the message to the server
                        SocketConnectionService.safeEmit("tablet:message", arr);

                        // Store the sent message locally
                        ContentValues values = new ContentValues();
                        // Stored with myId as sender and seen = 1. The count queries filter on
                        // sender = contactId, so this row is never counted as unread and the pager
                        // never marks it.
                        values.put("message", message);
                        values.put("sender", myId);
                        values.put("receiver", contactId);
                        values.put("timestamp", created);
                        values.put("seen", 1);

                        getActivity().getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_MESSAGES, values);

                        // Close the message check
                        hideMessageCheck();

                        // Opens the message view only if it was never built in this view. After an
                        // earlier visit messagesList is already set and the current layout stays
                        // as it is.
                        if (messagesList == null)
                            showMessageViewLayout();

                        // Scroll to last item
                        handler.postDelayed(new Runnable() {
                            // Runs 300 ms after the insert, giving the message loader time to
                            // reload so the new message is the last item.
                            @Override
                            public void run() {
                                messagesList.setCurrentItem(messagesList.getAdapter().getCount() - 1);
                            }
                        }, 300);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Edit the message
            messageCheck.findViewById(R.id.message_change).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMessageCheck();
                    // Returns to the same input method; typed text comes back pre-filled for
                    // editing.
                    if(fromSpeech)
                        speakNewMessage();
                    else
                        writeNewMessage(message);
                }
            });

            // The bottom layer is hidden while the check panel is shown, and hideMessageCheck
            // shows it again.
            messageCheck.setVisibility(View.VISIBLE);

            // Hide the bottom layers
            View bottomLayer = contentView.findViewById(R.id.message_bottom_layer);
            if(bottomLayer != null)
                bottomLayer.setVisibility(View.GONE);
        }
    }

    private void hideMessageCheck() {
        // Safe to call when no check panel exists; it then does nothing.
        View messageCheck = contentView.findViewById(R.id.message_check);
        if(messageCheck != null) {
            // Show the bottom layer
            View bottomLayer = contentView.findViewById(R.id.message_bottom_layer);
            if (bottomLayer != null)
                bottomLayer.setVisibility(View.VISIBLE);

            // Hide the message check panel
            messageCheck.setVisibility(View.GONE);
        }
    }

    /*=================================================================
                             Calls
     =================================================================*/
    private void startOutgoingCall(boolean video) {
        // Send invitation with socket
        try {
            // The invite carries the caller, the callee, the video flag and "opentok": true,
            // wrapped in an array for the emit.
            JSONObject obj = new JSONObject();
            obj.put("from", myId);
            obj.put("to", contactId);
            obj.put("video", video);
            obj.put("opentok", true);

            JSONArray payload = new JSONArray();
            payload.put(obj);

            // The dialog is shown only if building and emitting the invite threw nothing.
            SocketConnectionService.safeEmit("call:invite", payload);

            // Show the calling dialog
            new OutgoingCallDialog(getActivity(), contactId, video).show();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The analytics event is sent even when the invite failed.
        String callType = video ? "Video call" : "Voice call";
        EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent(
                "UI action",
                "Button pressed",
                callType,
                null).build());
    }

    public String getContactId() {
        return contactId;
    }

    private void resetMissedCalls() {
        // Reset the missed call count of the contact
        ContentValues values = new ContentValues();
        // Setting "missed" to 0 on the row with userid = contactId clears the count.
        values.put("missed", 0);
        // Update the row
        getActivity().getContentResolver().update(
                DatabaseContentProvider.CONTENT_URI_CONTACTS,
                values,
                "userid = ?",
                new String[]{ contactId });
    }

    /*=================================================================
                              Camera & Pictures
     =================================================================*/
    private void startCamera() {
        // The rear camera is opened without catching failures, so an exception here leaves
        // isPhotographing set.
        final Camera camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

        // Default to the first supported picture size
        Camera.Parameters params = camera.getParameters();
        // Uses the first supported size by default, then prefers any size whose height is exactly
        // 768. For example, from 4160x3120 and 1024x768 it picks 1024x768.
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        params.setPictureSize(sizes.get(0).width, sizes.get(0).height);
        // Search for height = 768
        for (Camera.Size s : sizes) {
            // The loop stops at the first match, so list order decides between several sizes with
            // a height of 768.
            if (s.height == 768) {
                params.setPictureSize(s.width, s.height);
                break;
            }
        }

        // The chosen size is applied before the preview surface is created below.
        camera.setParameters(params);

        final CameraPreview preview = new CameraPreview(getActivity(), camera);

        // The overlay is added to the activity's root view, not to this fragment, so it covers the
        // whole screen until a button removes it.
        final RelativeLayout rootView = (RelativeLayout) getActivity().findViewById(R.id.root);
        final RelativeLayout cameraViewport = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.camera_viewport, null);

        // Add the camera preview to the viewport
        FrameLayout cameraPreviewWrapper = (FrameLayout) cameraViewport.findViewById(R.id.camera_preview);
        cameraPreviewWrapper.addView(preview);

        // Add the viewport to current screen
        rootView.addView(cameraViewport);

        /*===========================================================
                              Camera viewport buttons
         ===========================================================*/
        // Button: Back to application
        cameraViewport.findViewById(R.id.exit_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is removed at once, and the camera is released on a worker thread.
                // isPhotographing is cleared only after the release, so a new open cannot race it.
                rootView.removeView(cameraViewport);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Release the camera off the UI thread
                        camera.release();
                        isPhotographing = false;
                    }
                }).start();
            }
        });

        // Button: Take photo
        cameraViewport.findViewById(R.id.take_picture).setOnClickListener(new View.OnClickListener() {

            // Per-listener flag that blocks a second takePicture until "retake" clears it.
            private boolean photoTaken = false;

            @Override
            public void onClick(View v) {
                if(!photoTaken) {
                    photoTaken = true;
                    // Only the JPEG callback (the third argument) is supplied; there is no shutter
                    // or raw callback.
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // Create a File
                            String saveDirPath = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/" + myId;
                            // Files go under the app's external files directory, in a folder named
                            // after myId; mkdirs does nothing if the folder exists.
                            File dir = new File(saveDirPath);
                            // make sure the directory exists
                            dir.mkdirs();

                            // The name is the current time in milliseconds plus ".jpg", which also
                            // feeds the pictures' "filename DESC" order.
                            final String fileName = System.currentTimeMillis() + ".jpg";
                            final File pictureFile = new File(dir, fileName);

                            // try-with-resources closes the stream. A failed write returns before
                            // the preview screen, leaving the camera overlay up with photoTaken
                            // still true.
                            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                                fos.write(data);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }

                            // Show the screen to allow the user to preview before sending
                            final RelativeLayout cameraPostView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.camera_post_view, null);

                            // Stop camera preview
                            camera.stopPreview();

                            // Show the taken picture
                            ImageView picturePreview = (ImageView) cameraPostView.findViewById(R.id.picture);
                            // The full-size JPEG bytes are decoded into the preview image view.
                            picturePreview.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));

                            // Add the post-photo screen to the current layout
                            rootView.addView(cameraPostView);

                            /*===========================================================
                                              Viewport buttons
                             ===========================================================*/
                            // Send the picture
                            cameraPostView.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Upload the picture in the background
                                    new PictureUploadThread(getActivity(), myId, contactId, fileName, pictureFile).start();

                                    // Both overlays are removed and the camera is released off the
                                    // UI thread once the upload thread has started. The toast
                                    // appears straight away, before the upload finishes.
                                    rootView.removeView(cameraPostView);
                                    rootView.removeView(cameraViewport);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Release the camera off the UI thread
                                            camera.release();
                                            isPhotographing = false;
                                        }
                                    }).start();

                                    // The toast text is a literal and not a string resource.
                                    Toast.makeText(getActivity(), "Your photo was sent successfully", Toast.LENGTH_LONG).show();
                                }
                            });

                            // Retake the picture
                            cameraPostView.findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The post-photo screen is removed and preview restarts for
                                    // another shot; the file already written stays on disk.
                                    rootView.removeView(cameraPostView);
                                    photoTaken = false;
                                    camera.startPreview();
                                }
                            });


                        }
                    });
                }
            }
        });


    }

    @Override
    public void refreshTexts() {

    }

    @Override
    public String getScreenName() {
        // Fixed identifier returned for this screen.
        return "contactDetail";
    }

    /**
     * Reports the contact, the counts shown in the counters and the current layout (LAYOUT_MAIN 1,
     * MESSAGES 2, PICTURES 3). An empty counter text, or a counter not shown yet (null before the
     * main layout), is reported as 0; for example, "3" becomes 3.
     */
    @Override
    public JSONObject getScreenInfo() {
        JSONObject info = new JSONObject();
        String unreadMessages = messagesCounter == null ? "" : messagesCounter.getText().toString();
        String unseenPictures = picturesCounter == null ? "" : picturesCounter.getText().toString();
        // Separate try blocks keep one failure from dropping the other fields. For example,
        // counter text that is not a number skips both counts, but "layout" is still added.
        try {
            info.put("contactId", contactId);
            info.put("contactName", contactName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            info.put("unreadMessages", unreadMessages.isEmpty() ? 0 : Integer.parseInt(unreadMessages));
            info.put("unseenPictures", unseenPictures.isEmpty() ? 0 : Integer.parseInt(unseenPictures));

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            info.put("layout", currentLayout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public boolean isPhotographing() {
        return isPhotographing;
    }

    /**
     * Looks the buttons up in contentView, so it works only while the picture layout is inflated;
     * duration is in milliseconds.
     */
    private void showPictureSlideshowButtons(boolean show, int duration) {
        ImageView slideshowPrevButton = (ImageView) contentView.findViewById(R.id.button_picures_prev);
        ImageView slideshowNextButton = (ImageView) contentView.findViewById(R.id.button_picures_next);
        ImageView slideshowAnimButton = (ImageView) contentView.findViewById(R.id.button_pictures_slideshow);

        if(show) {
            ViewFader.fadeInView(slideshowPrevButton, duration);
            ViewFader.fadeInView(slideshowNextButton, duration);
            ViewFader.fadeInView(slideshowAnimButton, duration);
        }
        else {
            ViewFader.fadeOutView(slideshowPrevButton, duration, true);
            ViewFader.fadeOutView(slideshowNextButton, duration, true);
            ViewFader.fadeOutView(slideshowAnimButton, duration, true);
        }
    }

    private void checkUnseenPicture(final int position) {
        // Check if the viewed picture has already been seen or not. The cursor is the UI adapter's,
        // so it is read here on the UI thread before the update goes to a separate thread.
        Cursor c = picturesSlideshowAdapter.getCursor();
        // A null cursor or a position outside the cursor makes unseen false, so the worker thread
        // does nothing; column 5 is seen and column 0 is _id.
        final boolean unseen = c != null && c.moveToPosition(position) && c.getInt(5) == 0;
        final String pictureId = unseen ? c.getString(0) : null;
        // Perform the update on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The provider update runs off the UI thread; the unseen-picture loader sees the
                // change only if the provider notifies.
                if(unseen) {
                    ContentValues values = new ContentValues();
                    values.put("seen", 1);
                    // Update the row
                    getActivity().getContentResolver().update(
                            DatabaseContentProvider.CONTENT_URI_PICTURES,
                            values,
                            "_id = ?",
                            new String[]{ pictureId });
                }
            }
        }).start();
    }

    /**
     * Fires whenever the grid adapter's data changes and shows the placeholder only when the count
     * is zero.
     */
    private DataSetObserver picturesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            View noPicturesPlaceholder = contentView.findViewById(R.id.pictures_none);
            // The placeholder exists only in the picture layout, so the observer does nothing in
            // other layouts.
            if(noPicturesPlaceholder != null) {
                if (picturesAdapter.getCount() > 0)
                    noPicturesPlaceholder.setVisibility(View.GONE);
                else
                    noPicturesPlaceholder.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Only scrolls the list. The new row itself reaches the adapter through the message loader,
     * which is why the scroll waits 150 ms.
     */
    private BroadcastReceiver incomingMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "sender" extra is compared with contactId, so messages from other contacts are
            // ignored.
            String sender = intent.getStringExtra("sender");

            // Update the views if the message was sent from the current contact
            if(sender.equals(contactId)) {

                // If the message list is displayed
                if(messagesList != null && messagesAdapter != null) {
                    // Scrolls with animation to the new last index, and only once a message view
                    // has been built.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messagesList.setCurrentItem(messagesList.getAdapter().getCount() - 1, true);
                        }
                    }, 150);
                }
            }

        }
    };

    private BroadcastReceiver incomingPictureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String sender = intent.getStringExtra("sender");

            if(sender.equals(contactId)) {

            }
        }
    };

    /**
     * Maps each remote "clickId" to a click on the matching on-screen control, so remote clicks
     * follow the same paths as taps; unknown IDs are ignored.
     */
    private BroadcastReceiver remoteClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "clickId" extra selects the control; "home" clicks without a visibility check
            // because the home button is always in the top panel.
            String clickId = intent.getStringExtra("clickId");

            // Home button
            if (clickId.equals("home")) {
                homeButton.performClick();
            }
            // Thumbnail
            else if (clickId.equals("thumbnail")) {
                // The thumbnail is clicked only while visible, that is, outside the main layout.
                if (thumbnailView.getVisibility() == View.VISIBLE)
                    thumbnailView.performClick();
            }
            // Messages view
            else if (clickId.equals("viewMessages")) {
                View button = root.findViewById(R.id.button_message);
                // Main-layout buttons are searched for in root; in other layouts they are absent,
                // so the null check turns these IDs into no-ops.
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                }
            }
            // Pictures view
            else if (clickId.equals("viewPictures")) {
                View button = root.findViewById(R.id.button_picture);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                }
            }
            // Call
            else if (clickId.equals("call")) {
                View button = root.findViewById(R.id.button_call);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                }
            }
            // Voice call
            else if (clickId.equals("voiceCall")) {
                View button = root.findViewById(R.id.button_call_voice);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                }
            }
            // Video call
            else if (clickId.equals("videoCall")) {
                View button = root.findViewById(R.id.button_call_video);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                }
            }
        }
    };


    /**
     * Loads every message sent to or received from the contact, oldest first; the projection order
     * fixes the column indexes used elsewhere (0 _id, 5 seen).
     */
    private class MessagesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // contactId fills both placeholders, matching messages in either direction.
            return new CursorLoader(
                    getActivity(),
                    DatabaseContentProvider.CONTENT_URI_MESSAGES,
                    new String[]{ "_id",
                            "sender",
                            "receiver",
                            "message",
                            "timestamp",
                            "seen" },
                    "sender = ? OR receiver = ?", // WHERE clause
                    new String[]{ contactId, contactId }, // Values for the prepared WHERE statement
                    "timestamp ASC"); // Sort order
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The ID check makes the callbacks act only for the loader they were registered with.
            if (loader.getId() == LOADER_ID_MESSAGES) {
                // swapCursor leaves the old cursor open for the loader to manage, unlike
                // changeCursor, which would close it.
                messagesAdapter.swapCursor(cursor);
                messagesAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Clear the adapter
            if (loader.getId() == LOADER_ID_MESSAGES) {
                // On reset the adapter drops its cursor, so the list shows nothing until new data
                // arrives.
                messagesAdapter.swapCursor(null);
                messagesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Feeds the picture grid with all pictures between the user and the contact, newest file names
     * first.
     */
    private class PicturesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The projection matches the slideshow loader's, so column indexes and row order agree
            // between the two adapters.
            return new CursorLoader(
                    getActivity(),
                    DatabaseContentProvider.CONTENT_URI_PICTURES,
                    new String[]{ "_id",
                            "sender",
                            "receiver",
                            "filename",
                            "description",
                            "seen" },
                    "sender = ? OR receiver = ?", // WHERE clause
                    new String[]{ contactId, contactId }, // Values for the prepared WHERE statement
                    "filename DESC"); // Sort order
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Only the grid adapter changes here; the slideshow has its own loader and cursor.
            if (loader.getId() == LOADER_ID_PICTURES)
                picturesAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Clear the adapter
            if (loader.getId() == LOADER_ID_PICTURES)
                picturesAdapter.swapCursor(null);
        }
    }

    /**
     * Same query and order as the grid loader, with a separate cursor for the pager, so grid
     * positions and page indexes line up.
     */
    private class PicturesSlideshowLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Keep this query and its sort order identical to PicturesLoaderCallbacks, or grid
            // taps and seen marking will point at the wrong picture.
            return new CursorLoader(
                    getActivity(),
                    DatabaseContentProvider.CONTENT_URI_PICTURES,
                    new String[]{ "_id",
                            "sender",
                            "receiver",
                            "filename",
                            "description",
                            "seen" },
                    "sender = ? OR receiver = ?", // WHERE clause
                    new String[]{ contactId, contactId }, // Values for the prepared WHERE statement
                    "filename DESC"); // Sort order
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The pager is notified explicitly after the swap so it rebuilds its pages from the
            // new cursor.
            if (loader.getId() == LOADER_ID_SLIDESHOW) {
                picturesSlideshowAdapter.swapCursor(cursor);
                picturesSlideshowAdapter.notifyDataSetChanged();
            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == LOADER_ID_SLIDESHOW) {
                picturesSlideshowAdapter.swapCursor(null);
                picturesSlideshowAdapter.notifyDataSetChanged();
            }
        }
    }

    private void deletePicture(int position) {
        Cursor c = picturesAdapter.getCursor();
        c.moveToPosition(position);
        String sender = c.getString(1);
        String filename = c.getString(3);
        Log.d("deletePicture", sender + " " + filename);

        try {
            JSONObject obj = new JSONObject();

            obj.put("sender", sender);
            obj.put("filename", filename);

            JSONArray arr = new JSONArray();
            arr.put(obj);

            JSONArray payload = new JSONArray();
            payload.put(arr);

            SocketConnectionService.safeEmit("picture:delete", payload);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
