package com.jaltabex.oscarsenior;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;
import com.koushikdutta.ion.Ion;
import com.jaltabex.oscarsenior.util.BooksParser;
import com.jaltabex.oscarsenior.util.ConnectivityInfo;
import com.jaltabex.oscarsenior.util.LocationResolver;
import com.jaltabex.oscarsenior.util.Ringer;
import com.jaltabex.oscarsenior.util.SettingsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnectionService extends Service {
	private static final String TAG = "SocketConnectionService";
	
	public static SocketIOClient socket = null;
	private static Thread thread = null;
	
	public static boolean callInProgress = false;
    public static boolean isConnected = false;
        
    private static boolean isConnecting = false;
    private static boolean isRunning = false;
    
    private static Handler handler = null;
    private static boolean shouldExit = false;
    
	public static final String INTENT_FRIEND_REQUEST = "friendRequest";
	public static final String INTENT_UPDATED_APPS = "updatedApps";
	public static final String INTENT_INCOMING_MESSAGE = "incomingMessage";
	public static final String INTENT_INCOMING_PICTURE = "incomingPicture";
	public static final String INTENT_TASK_REMINDER = "taskReminder";	
	
	public static final String INTENT_CALL_INCOMING = "callIncoming";
	public static final String INTENT_CALL_REJECTED = "callRejected";
	public static final String INTENT_CALL_HUNGUP = "callHungup";
	public static final String INTENT_CALL_ANSWERED = "callAnswered";
	public static final String INTENT_CLICK_SCREEN = "clickScreen";
	
	public static final String INTENT_GET_CURRENT_SCREEN = "getCurrentScreen";
	
	public static final String INTENT_CONNECTED = "connectedIntent";
	public static final String INTENT_DISCONNECTED = "disconnectedIntent";	
	public static final String INTENT_UNKNOWN_UUID = "unknownUuid";	
	
	public static final String INTENT_CONTACTS_ORDER_UPDATED = "contactsOrderUpdated";
	
	public static final String INTENT_EXIT_OSCAR = "exitOscar";
	public static final String INTENT_EXIT_OSCAR_SERVICE = "exitOscarService";
	public static final String INTENT_RESTART_OSCAR = "restartOscar";
	public static final String INTENT_RESET_OSCAR = "resetOscar";
	
	private static final int RECONNECT_TIMEOUT_MS = 10000;	
	private int timeoutMultiplier = 0;
	
	private BroadcastReceiver exitOscarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Exit Oscar");
			shouldExit = true;
			stopSelf();
		}
	};
	
	@Override
    public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		isRunning = true;
		handler = new Handler();
		shouldExit = false;
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "onStartCommand");
		
		if (shouldExit) {
			Log.d(TAG, "exit");
			if (socket != null) {
				socket.disconnect();
				socket = null;
				stopSelf();
			}			
		} else if (!isConnecting) {			
			isConnecting = true;
					
			if ((socket == null) || !socket.isConnected()) {				
				new Thread(new Runnable() {
					@Override
					public void run() {
						connect();
					}
				}).start();
			}			
		}
	    return START_STICKY;
	}
	
    @Override
    public void onDestroy() {
    	// Set first, so that the disconnect below and any retry still pending open no new connection;
    	// onCreate clears it.
    	shouldExit = true;
    	if (socket != null) {
    		// Also a dropped one: AndroidAsync would reconnect it on its own.
    		socket.disconnect();
    	}
    	isRunning = false;
    	isConnected = false;
    	isConnecting = false;
    	socket = null;    	

    	Log.d(TAG, "SocketConnectionService stopped");
    	
    	super.onDestroy();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    private void connect() {
    	if (shouldExit) {
    		return;
    	}
    	
    	Log.d(TAG, "Connect called");
    	if ((socket == null) || ((socket != null) && !socket.isConnected())) {
    		String host = "https://client.senior-app.example:443";
    		    		
    		SettingsManager sm = new SettingsManager(getApplicationContext());
    		if (sm.isLocalServer()) {
    			host = sm.getLocalServerUrl() != null ? sm.getLocalServerUrl() : "http://tunnel.senior-app.example:4321";
    		}
    		
    		final String uuid = Settings.Secure.getString(getContentResolver(),
    		        Settings.Secure.ANDROID_ID);
    		    	    		
    		String cookie;
    		try {
        	    HttpClient httpclient = new DefaultHttpClient();
        	    HttpResponse response = httpclient.execute(new HttpHead(host));        	    
        	    httpclient.getConnectionManager().shutdown();
        	    Header cookieHeader = response.getFirstHeader("Set-Cookie");        	    
        	    cookie = cookieHeader.getValue();
        	    cookie = cookie.substring(0, cookie.indexOf(';'));
        	} catch (Exception ex) {
        		ex.printStackTrace();
        		Log.d(TAG, "Cookie Exception");
        		
        		if (!shouldExit) {
	        		handler.postDelayed(new Runnable() {
	        			@Override
	        			public void run() {
	        				new Thread() {
	        					@Override
	        					public void run() {
				            		connect();
	        					}
	        				}.start();
	        			}
	        		}, (timeoutMultiplier++ % 5 + 1) * RECONNECT_TIMEOUT_MS);
        		}
        		return;
        	}      	     	
    		Log.d(TAG, "Cookie OK");
    		
    		final SocketIORequest req = new SocketIORequest(host);
    		req.addHeader("Cookie", cookie);
    		
            if (socket != null && socket.isConnected()) {
            	socket.disconnect();
            }
    		
            SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), req, new ConnectCallback() {	
        		@Override
        		public void onConnectCompleted(Exception ex, SocketIOClient client) {
        			if (ex != null) {
        				ex.printStackTrace();
        				if (client != null) {
        					// Later, on AndroidAsync's thread: here it loops over its clients, and removing
        					// one throws and ends that thread for good.
        					AsyncHttpClient.getDefaultInstance().getServer().post(new Runnable() {
        						@Override
        						public void run() {
        							client.disconnect();
        						}
        					});
        				}
        				isConnecting = false;
        				if (!shouldExit) {
        					handler.postDelayed(new Runnable() {
        						@Override
        						public void run() {
        							new Thread() {
        								@Override
        								public void run() {
        									connect();
        								}
        							}.start();
        						}
        					}, (timeoutMultiplier++ % 5 + 1) * RECONNECT_TIMEOUT_MS);
        				}
        				return;
        			}
        			Log.d(TAG, "Socket.io connected");
        			
        			timeoutMultiplier = 0;
        			
        			socket = client;
        			isConnecting = false;
        			
        			getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);	
        			
        			final JSONArray connectArgs = new JSONArray();
        			try {   				
        				JSONObject obj = new JSONObject();
        				obj.put("uuid", uuid);
        				obj.put("pin", 12345);
        				obj.put("connection", ConnectivityInfo.getConnectionType(getApplicationContext()));
        				obj.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

        				connectArgs.put(obj);
        				socket.emit("tablet:connect", connectArgs);
        			} catch (Exception e1) {
        				e1.printStackTrace();
        			}

                    socket.setDisconnectCallback(new DisconnectCallback() {
                		public void onDisconnect(Exception e) {
                			if (e != null) {
                    			e.printStackTrace();                				
                			}
                			Log.d(TAG, "onDisconnect!");
                			isConnected = false;
                			getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);
                			
                			Intent intent = new Intent(INTENT_DISCONNECTED);
                			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                			
                			if (!shouldExit) {
	                			handler.postDelayed(new Runnable() {
	                				@Override
	                				public void run() {
	                					new Thread() {
	                						@Override
	                						public void run() {
								        		connect();
	                						}
	                					}.start();
	                				}
	                			}, (timeoutMultiplier++ % 5 + 1) * RECONNECT_TIMEOUT_MS);
                			}
                		}
                    });
                    
                    socket.setErrorCallback(new ErrorCallback() {
            			public void onError(String e) {
            				Log.d(TAG, "onError!");
            				// The retry below replaces this client: closed as a failed connect is, and without its
            				// disconnect callback, so that a disconnect after the error schedules no second retry.
            				client.setDisconnectCallback(null);
            				AsyncHttpClient.getDefaultInstance().getServer().post(new Runnable() {
            					@Override
            					public void run() {
            						client.disconnect();
            					}
            				});
                			isConnected = false;
                			getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);
                			
                			Intent intent = new Intent(INTENT_DISCONNECTED);
                			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                			
                			if (!shouldExit) {
	                			handler.postDelayed(new Runnable() {
	                				@Override
	                				public void run() {
	                					new Thread() {
	                						@Override
	                						public void run() {
								        		connect();
	                						}
	                					}.start();
	                				}
	                			}, (timeoutMultiplier++ % 5 + 1) * RECONNECT_TIMEOUT_MS);
                			}
            			}
            		});
                    
                    socket.setReconnectCallback(new ReconnectCallback() {
        				@Override
        				public void onReconnect() {
        					Log.d(TAG, "onReconnect");
        					// AndroidAsync reconnected this client by itself; connect() then sees it connected
        					// and opens none. Announce the tablet again, so that the server binds it.
        					client.emit("tablet:connect", connectArgs);
        				}
        			});
                    
                    socket.addListener("tablet:connected", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				isConnected = true;

            				handler.postDelayed(new Runnable() {
            					@Override
            					public void run() {
		            				getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);        					
            					}
            				}, 1000);
            				
            				Intent intent = new Intent(INTENT_CONNECTED);
                			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                			
            				try {
            					String userId = args.get(0).toString();
    	        	    		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
    	        	    			.edit()
    	        	    			.putString("userId", userId)
    	        	    			.commit();
	        					
    	        	    		socket.emit("tablet:friends:load", new JSONArray());
    	        	    		socket.emit("tablet:settings:load", new JSONArray());
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
            			}
            		});
        					
                    socket.addListener("tablet:connected:unknown", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				Intent intent = new Intent(INTENT_UNKNOWN_UUID);
                			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            			}
            		});			
                    
                    socket.addListener("tablet:check:ok", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				Intent intent = new Intent(INTENT_CONNECTED);
                			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	
            				try {
            					String userId = args.get(0).toString();
            					PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            						.edit()
            						.putString("userId", userId)
            						.commit();  					
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
            			}
            		});					
        					
                    socket.addListener("tablet:friends:load", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);
            					
            					JSONArray friends = obj.getJSONArray("friends");
            					String order = obj.optString("order", "second");
            					JSONArray unreadMessages = obj.getJSONArray("unread");
            					JSONArray unseenPictures = obj.getJSONArray("unseen");
            					JSONArray friendRequests = obj.getJSONArray("frequests");
            					
            					SettingsManager sm = new SettingsManager(getApplicationContext());
            					sm.setContactsOrderBy(order);
            					
            					saveContacts(friends);
            					saveUnreadMessages(unreadMessages);
            					saveUnseenPictures(unseenPictures);
            					processNewFriendRequests(friendRequests);	        					
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
            			}
            		});
        					
                    socket.addListener("tablet:friends:add", new EventCallback() {						
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);
            					
            					JSONArray friends = obj.getJSONArray("friends");
            					saveContacts(friends);
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}			
            			}
            		});
        					
                    socket.addListener("tablet:friends:remove", new EventCallback() {						
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);
            					
            					JSONArray friends = obj.getJSONArray("friends");
            					saveContacts(friends);
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}			
            			}
            		});
        					
                    socket.addListener("tablet:friends:order", new EventCallback() {						
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);
            					
            					String order = obj.optString("order", "second");
            					SettingsManager sm = new SettingsManager(getApplicationContext());
            					sm.setContactsOrderBy(order);
                				
            					Intent intent = new Intent(INTENT_CONTACTS_ORDER_UPDATED);
        	        			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);	        						        					
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}			
            			}
            		});					
                    
        			socket.addListener("friend:request", new EventCallback() {		
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);
	                				
            					Intent intent = new Intent(INTENT_FRIEND_REQUEST);
        	                	intent.putExtra("id", obj.getString("id"));
        	                	intent.putExtra("first", obj.getString("first"));
        	                	intent.putExtra("second", obj.getString("second"));
        	                	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);	        						        					
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}			
            			}
            		});
        					
        			socket.addListener("tablet:settings", new EventCallback() {		
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);
            					
        	        			SettingsManager sm = new SettingsManager(getApplicationContext());
        	        			sm.setVolumeVoice(obj.getInt("voice"));
        	        			sm.setVolumeNotifications(obj.getInt("volume"));
        	        			sm.setBrightness(obj.getInt("brightness"));
        	        			sm.setScreenTimeout(obj.getInt("screenTimeout"));
        	        			sm.setTemplate(obj.getInt("template"));
        	        			sm.setIcons(obj.getInt("icons"));
	        						
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}		
            			}
            		});	
        	    	
            		socket.addListener("tablet:settings:icons:animation", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);
	            				
            					boolean animate = obj.getBoolean("iconsAnimated");
            					
            					SettingsManager sm = new SettingsManager(getApplicationContext());
                				sm.setIconsAnimation(animate);	        					
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}			
            			}
            		});	        		
        					
            		socket.addListener("tablet:settings:locale", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					String locale = getFullLocale(args.getJSONObject(0).getString("locale"));
            					
	                			SettingsManager sm = new SettingsManager(getApplicationContext());
	                			sm.setLocale(locale);	
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}			
            			}
            		});
	        					
        			socket.addListener("tablet:settings:unlockpwd", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {	            					
            					String password = args.getJSONObject(0).getString("pwd");
            					
	                			SettingsManager sm = new SettingsManager(getApplicationContext());
	                			sm.setUnlockPassword(password);
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}			
            			}
            		});
        					
                    socket.addListener("tablet:settings:apps", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONArray apps = args.getJSONObject(0).getJSONArray("apps");
	        					
            					SettingsManager sm = new SettingsManager(getApplicationContext());
            					sm.setApps(apps.toString());
	        					
            					saveTasks(apps);
	        					
            					Intent intent = new Intent(INTENT_UPDATED_APPS);
        	        			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}		
            			}
            		});
        					
                    socket.addListener("tablet:restart", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				Log.d(TAG, "Going to RESTART Oscar");
            				
	        				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
            		                PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "Restart WakeLock");
	        				wl.acquire();
            				if(wl.isHeld())
        		                wl.release();
	        			
	        				Intent intent = new Intent(INTENT_RESTART_OSCAR);
      			    		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            			}
            		});		        					
        					
        			socket.addListener("tablet:reset", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				Log.d(TAG, "Going to RESET Oscar");
            				
	        				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
            		                PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "Restart WakeLock");
	        				wl.acquire();
            				if(wl.isHeld())
        		                wl.release();
	        			
	        				Intent intent = new Intent(INTENT_RESET_OSCAR);
      			    		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            			}
            		});		 
        					
                    socket.addListener("set:status", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);
	    						
            					String id = obj.getString("id");
            					boolean online = obj.getBoolean("status");
	    						
            					ContentValues values = new ContentValues();
            					values.put("online", (online ? 1 : 0));
            					getContentResolver().update(DatabaseContentProvider.CONTENT_URI_CONTACTS, values, "userid = ?", new String[] { id });				
            					getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
            			}
            		});
        					
                    socket.addListener("chat:message", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);

            					String id = obj.getString("id");
            					String sender = obj.getString("sender");
            					String receiver = obj.getString("receiver");
            					String message = obj.getString("message");
            					String created = obj.getString("created");
                				
            					saveMessage(id, sender, receiver, message, created, true, true);
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
            			}
            		});
        					
                    socket.addListener("tablet:message:sync", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, final Acknowledge ack) {
            				new Thread() {
                				@Override
                				public void run() {
	            					JSONArray arr;
									try {
										arr = args.getJSONArray(0);										
									} catch (JSONException e) {
										e.printStackTrace();
										return;
									}
	            					for (int i = 0; i < arr.length(); i++) {
	            						try {
		            						JSONObject obj = arr.getJSONObject(i);
		            						
		            						String id = obj.getString("i");
		            						String sender = obj.getString("s");
		            						String receiver = obj.getString("r");
		            						String message = obj.getString("m");
		            						String created = obj.getString("c");
		            						
		            						saveMessage(id, sender, receiver, message, created, true, false);
	            						} catch (JSONException e) {
	    	            					e.printStackTrace();
	    	            				}
	            					}
                				}
            				}.start();	
            			}
            		});				
        					
                    socket.addListener("picture:send", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONObject obj = args.getJSONObject(0);
	                						
            					String sender = obj.getString("sender");
		        				String receiver = obj.getString("receiver");
		        				String filename = obj.getString("filename");
		        				String description = obj.getString("description");
		        	
		        				savePicture(sender, receiver, filename, description, true);
		        				
		        				JSONObject sendObj = new JSONObject();
		        				sendObj.put("filename", filename);
		            			JSONArray sendArr = new JSONArray();
		            			sendArr.put(sendObj);
		        				SocketConnectionService.socket.emit("picture:received", sendArr);
        					} catch (JSONException e) {
            					e.printStackTrace();
            				}
            			}
            		});
        					
        			socket.addListener("tablet:picture:delete", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
            					JSONArray arr = args.getJSONArray(0);
            					
	            				for (int i = 0; i < arr.length(); i++) {
	            					JSONObject obj = arr.getJSONObject(i);
		    						
	            					String sender = obj.getString("sender");
	            					String filename = obj.getString("filename");
		    						
	            					getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_PICTURES, "sender = ? AND filename = ?", new String[] { sender, filename });				
	            					getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);

			                        File baseDir = getExternalFilesDir(null);
			                        String imagePath = baseDir.getAbsolutePath() + "/" + sender + "/" + filename;
			                        File senderDir = new File(baseDir, sender);
			                        File imageFile = new File(imagePath);
			                        if (isInsideDir(baseDir, senderDir) && isInsideDir(senderDir, imageFile)) {
			                        	imageFile.delete();
			                        }
	            				}
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}					
            			}
            		});					
        					
        			socket.addListener("tablet:picture:sync", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, final Acknowledge ack) {
            				new Thread() {
                				@Override
                				public void run() {
	            					
                					JSONArray arr;
									try {
										arr = args.getJSONArray(0);										
									} catch (JSONException e) {
										e.printStackTrace();
										return;
									}
									for (int i = 0; i < arr.length(); i++) {
	            						try {
	            							JSONObject obj = arr.getJSONObject(i);
	            							
		            						String sender = obj.getString("sender");
		            						String receiver = obj.getString("receiver");
		            						String filename = obj.getString("filename");
		            						String description = obj.getString("description");
		            						
		            						savePicture(sender, receiver, filename, description, false);
	            						} catch (JSONException e) {
	    	            					e.printStackTrace();
	    	            				}
	            					}
                				}
            				}.start();	
            			}
            		});			
        					
        			socket.addListener("tablet:book:download", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
		    		        try {
		    		        	final String url = args.getString(0);
		    		        	
		    		        	final String saveDirPath = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/ebooks";
		    		        	final File dir = new File(saveDirPath);
		    		        	dir.mkdirs();
		    		        	
			    		        String file = url.substring(url.lastIndexOf('/') + 1);
			    		        if (!isInsideDir(dir, new File(dir, file))) {
			    		        	return;
			    		        }
			    		        Ion.with(getApplicationContext())
		    			        	.load(url)
		    			        	.write(new File(dir, file))
		    			        	.setCallback(new FutureCallback<File>() {
		    			        	    @Override
		    			        	    public void onCompleted(Exception e, File file) {
		    			        	    	if (e != null) {
		    			        	    		e.printStackTrace();
		    			        	    	}
		    	        						JSONArray array = new JSONArray();
		    	        						array.put(url);
		    	        						SocketConnectionService.socket.emit("tablet:book:downloaded", array);
		    			        	    }
		    			        	});
		    		        	
		    		        } catch (JSONException e1) {
		    		            e1.printStackTrace();
		    		        }
            			}
            		});
        					
        			socket.addListener("tablet:book:list", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
		    		        try {
		    		        	final String requester = args.getString(0);
                    	        JSONArray booksArray = new JSONArray();
            					
            					File[] books = BooksParser.getBookFiles(getApplicationContext());
                    			for (int i = 0; i < books.length; i++) {
                    				BooksParser.Book book = BooksParser.getBookInfo(books[i]);
                    				
                    				JSONObject bookObj = new JSONObject();
                    				bookObj.put("filename", books[i].getName());
                    	    		bookObj.put("author", book.getAuthor());
                    	    		bookObj.put("title", book.getTitle());
                    	    		booksArray.put(bookObj);
                    			}
                    			
                    			JSONObject obj = new JSONObject();
                    			obj.put("requester", requester);
                    			obj.put("booklist", booksArray);
                    			
                    			JSONArray sendArr = new JSONArray();
                    			sendArr.put(obj);
                    			Log.d("", "");
	    						socket.emit("tablet:book:list", sendArr);

		    		        } catch (JSONException e1) {
		    		            e1.printStackTrace();
		    		        }
            			}
            		});	  	
            		
        			socket.addListener("tablet:book:delete", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
		    		        try {
		    		        	final String filename = args.getString(0);
			    		        final String saveDirPath = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/ebooks";
		    		        	
			    		        File file = new File(saveDirPath, filename);
			    		        if (isInsideDir(new File(saveDirPath), file)) {
			    		        	file.delete();
			    		        }
		    		        } catch (JSONException e1) {
		    		            e1.printStackTrace();
		    		        }
            			}
            		}); 					
        					
                    socket.addListener("tablet:location:get", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
	            				String requester = args.getString(0);
            					
	            				LocationResolver locationResolver = new LocationResolver(getApplicationContext(), requester);
	            				locationResolver.getLocation();        				
		    		        } catch (JSONException e1) {
		    		            e1.printStackTrace();
		    		        }

            			}
            		});
        			
                    socket.addListener("call:invite", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				String from;
							boolean video;
            				try {
	            				JSONObject obj = args.getJSONObject(0);	
	            				from = obj.getString("from");
	            				video = obj.getBoolean("video");
            				} catch (JSONException e) {
    		    		        e.printStackTrace();
    		    		        return;
    		    		    }
            				
            				if (callInProgress) {
									JSONObject obj = new JSONObject();
		    		        	try {
									obj.put("from", from);
									obj.put("type", 0);
									obj.put("video", video);
									JSONArray sendArr = new JSONArray();
									sendArr.put(obj);
									socket.emit("call:reject", sendArr);
		    		        	} catch (JSONException e) {
			    		            e.printStackTrace();
			    		        }
        				   	} else {
        				   		
        				   		Intent intent = new Intent(INTENT_CALL_INCOMING);
        				   		intent.putExtra("from", from);
        				   		intent.putExtra("video", video);
        		    			
        					    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        				   		
        					    // auto reject call after 60 seconds of ringing...
            				   	final String fFrom = from;
            				   	final boolean fVideo = video;
            				    handler.postDelayed(new Runnable() {
    								@Override
    								public void run() {
			    		            	JSONObject obj = new JSONObject();
					                	try {
											obj.put("from", fFrom);
											obj.put("type", 0);
											obj.put("video", fVideo);
											JSONArray arr = new JSONArray();
											arr.put(obj);
											socket.emit("call:reject", arr);
					                	} catch (JSONException e) {
				    		            	e.printStackTrace();
				    		            }
					                	
					                	Intent intent = new Intent(INTENT_CALL_REJECTED);
	            				   		intent.putExtra("video", fVideo);
	                					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    								}            				    	
            				    }, 1000 * 60);
            				}
            			}
            		});
        					
                    socket.addListener("call:reject", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
	            				JSONObject obj = args.getJSONObject(0);	    				
	                			Intent intent = new Intent(INTENT_CALL_REJECTED);
	            				intent.putExtra("video", obj.getBoolean("video"));
	    					    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            				} catch (JSONException e) {
    		    		        e.printStackTrace();
    		    		    }
            			}
            		});	        					
        					        					
        			socket.addListener("call:accept", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
	            				JSONObject obj = args.getJSONObject(0);

	                			Intent intent = new Intent(INTENT_CALL_ANSWERED);
	                			intent.putExtra("callerId", obj.getString("from"));
	                			intent.putExtra("video", obj.getBoolean("video"));
	    					    Log.d(TAG, "CALL_ACCEPTED OpenTok");

	    					    intent.putExtra("session", obj.getString("session"));
	    					    intent.putExtra("token", obj.getString("token"));
	    					    intent.putExtra("opentok", obj.getBoolean("opentok"));

	    					    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            				} catch (JSONException e1) {
    		    				try {	    		            	
		    		        	JSONObject obj = new JSONObject();
								obj.put("id", args.getJSONObject(0).getString("from"));
								JSONArray arr = new JSONArray();
								arr.put(obj);
								socket.emit("call:hangup", arr);
    		    				} catch (Exception ee) {
    		    					ee.printStackTrace();
    		    				}
    		    		        e1.printStackTrace();
    		    		    }
            			}
            		});
        					
                    socket.addListener("call:answer", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				try {
	            				JSONObject obj = args.getJSONObject(0);

		    					Intent intent = new Intent(INTENT_CALL_ANSWERED);
	                			intent.putExtra("callerId", obj.getString("to"));
	                			intent.putExtra("video", obj.getBoolean("video"));
	    					    Log.d(TAG, "CALL_ANSWERED OpenTok");

	    					    intent.putExtra("session", obj.getString("session"));
	    					    intent.putExtra("token", obj.getString("token"));
	    					    intent.putExtra("opentok", obj.getBoolean("opentok"));

	    					    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);		                	

            				} catch (JSONException e1) {
    		    				try {	    		            	
		    		        	JSONObject obj = new JSONObject();
								obj.put("id", args.getJSONObject(0).getString("to"));
								JSONArray arr = new JSONArray();
								arr.put(obj);
								socket.emit("call:hangup", arr);
    		    				} catch (Exception ee) {
    		    					ee.printStackTrace();
    		    				}
    		    		        e1.printStackTrace();
    		    		    }
            			}
            		});				
        					
                    socket.addListener("call:hangup", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
	                		Intent intent = new Intent(INTENT_CALL_HUNGUP);
	    				    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);			                			
            			}
            		});				
                    
                    socket.addListener("oscar:screen:get", new EventCallback() {
            			@Override
            			public void onEvent(JSONArray args, Acknowledge ack) {
            				Log.d(TAG, "get screen: " + args.toString());
            				
            				String requester = null;
            				JSONObject obj = args.optJSONObject(0);
            				if (obj != null) {
            					requester = obj.optString("requester", null);
            				}
            				
            				Intent intent = new Intent(INTENT_GET_CURRENT_SCREEN);
            				intent.putExtra("requester", requester);
	                		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);				           			
            			}
            		});	
                                        					
                    socket.addListener("oscar:screen:click", new EventCallback() {								
            			@Override
            			public void onEvent(final JSONArray args, Acknowledge ack) {
            				Log.d(TAG, "click screen: " + args.toString());
	        				
	        				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
            		                PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "Restart WakeLock");
	        				wl.acquire();
            				if(wl.isHeld())
        		                wl.release();
            				
            				handler.postDelayed(new Runnable() {
								@Override
								public void run() {
		            				Intent intent = new Intent(INTENT_CLICK_SCREEN);
		            				intent.putExtra("clickId", args.optString(0, null).toString());
		            				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);				           			
								}
            				}, 50); 	                			            
	                		
            			}
            		});   					        					
            	}
            });	    		
    	}
    }
    
    private class SocketThread extends Thread {
		@Override
		public void run() {
			super.run();			
			connect();
		}
    }
    
    private class SocketHandleThread extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return null;
		} 		
    }    
    
    public static void safeEmit(String event, JSONArray array) {    	
    	if (socket != null && socket.isConnected()) {
    		socket.emit(event, array);
    	}
    }
    
    public static void forceDisconnect() {    	
    	if (socket != null) {
    		socket.disconnect();
    	}
    	isConnected = false;
    }
    
    private void saveContacts(JSONArray friends) {
    	Cursor currentContactsCursor = getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS, 
    			new String[] { "_id", "userid" }, null, null, null);
    	ArrayList<String> friendsIds = new ArrayList<String>();
    	for (int i = 0; i < friends.length(); i++) {
			try {
	    		JSONObject obj = friends.getJSONObject(i);
	    		String id = obj.getString("id");
	    		friendsIds.add(id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	
    	while (currentContactsCursor.moveToNext()) {
    		String userId = currentContactsCursor.getString(1);
    		
    		if (friendsIds.indexOf(userId) == -1) {
    			getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_CONTACTS, "userid = ?", new String[] { userId });
    			getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_MESSAGES, "sender = ? OR receiver = ?", new String[] { userId, userId });
    			getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_PICTURES, "sender = ? OR receiver = ?", new String[] { userId, userId });
    		}
    	}   	
    	currentContactsCursor.close();
    	
    	
    	for (int i = 0; i < friends.length(); i++) {
    		try {
	    		JSONObject obj = friends.getJSONObject(i);
				
				String id = obj.getString("id");
				String first = obj.getString("first");
				String second = obj.getString("second");
	
				boolean online = obj.getBoolean("active");
				
				ContentValues values = new ContentValues();
				values.put("userid", id);
				values.put("first", first);
				values.put("second", second);
				values.put("online", (online ? 1 : 0));
				getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_CONTACTS, values);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);	    	
    }
    
    private void saveUnreadMessages(JSONArray unreadMessages) {
	
		for (int i = 0; i < unreadMessages.length(); i++) {
    		try {
	    		JSONObject obj = unreadMessages.getJSONObject(i);
	    		
				String id = obj.getString("id");
				String sender = obj.getString("sender");
				String receiver = obj.getString("receiver");
				String message = obj.getString("message");
				String created = obj.getString("created");
				
				saveMessage(id, sender, receiver, message, created, false, true);				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	    	
    }

    private void saveUnseenPictures(JSONArray unseenPictures) {
    	
		for (int i = 0; i < unseenPictures.length(); i++) {
    		try {
	    		JSONObject obj = unseenPictures.getJSONObject(i);
	    		
	    		String sender = obj.getString("sender");
				String receiver = obj.getString("receiver");
				String filename = obj.getString("filename");
				String description = obj.getString("description");
				
				savePicture(sender, receiver, filename, description, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	    	
    }

    private void processNewFriendRequests(JSONArray friendRequests) {

		for (int i = 0; i < friendRequests.length(); i++) {
    		try {
	    		JSONObject obj = friendRequests.getJSONObject(i);
	    		
               	Intent intent = new Intent(INTENT_FRIEND_REQUEST);
               	intent.putExtra("id", obj.getString("id"));
               	intent.putExtra("first", obj.getString("first"));
               	intent.putExtra("second", obj.getString("second"));
               	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	    	
    }
    
    private void saveMessage(String id, String sender, String receiver, String message, String created, boolean sendConf, boolean generateNotification) {
    	ContentValues values = new ContentValues();
		values.put("message", message);
		values.put("sender", sender);
		values.put("receiver", receiver);
		values.put("timestamp", created);

		if (!generateNotification) {
			values.put("seen", 1);
		}
		getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_MESSAGES, values);

		getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);

		if (generateNotification) {
			Ringer.playNotification(getApplicationContext());

			Intent intent = new Intent(INTENT_INCOMING_MESSAGE);
			intent.putExtra("sender", sender);
			intent.putExtra("message", message);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		}

		if (sendConf) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("id", id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray sendArr = new JSONArray();
			sendArr.put(obj);
			socket.emit("chat:message:received", sendArr);
		}    	
    }
    
    private void savePicture(final String sender, final String receiver, final String filename, 
    		final String description, final boolean generateNotification) {
        final File baseDir = getApplicationContext().getExternalFilesDir(null);
        final String saveDirPath = baseDir.getAbsolutePath() + "/" + sender;
        final File dir = new File(saveDirPath);
        if (!isInsideDir(baseDir, dir) || !isInsideDir(dir, new File(dir, filename))) {
        	return;
        }
        dir.mkdirs();
        
        Ion.with(getApplicationContext())
        	.load("http://pictures.senior-app.example/" + sender + "/" + filename)
        	.write(new File(dir, filename))
        	.setCallback(new FutureCallback<File>() {
        	    @Override
        	    public void onCompleted(Exception e, File file) {
        	    	
        	    	if (e != null) {
        	    		e.printStackTrace();
        	    	} else {
        	    		scalePicture(file, 800, 0);
        	    		
	                    ContentValues values = new ContentValues();
	    				values.put("sender", sender);
	    				values.put("receiver", receiver);
	    				values.put("filename", filename);
	    				values.put("description", description);
	    				
	    				if (!generateNotification) {
	    					values.put("seen", 1);
	    				}
	    				getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_PICTURES, values);

	    				getContentResolver().notifyChange(DatabaseContentProvider.CONTENT_URI_CONTACTS, null);

	    				if (generateNotification) {
	    					Ringer.playNotification(getApplicationContext());

	    					Intent intent = new Intent(INTENT_INCOMING_PICTURE);
	                    	intent.putExtra("sender", sender);
	                    	intent.putExtra("filename", filename);
	                    	intent.putExtra("description", description);
	                    	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	        			}      	    		
        	    	}        	     
        	    }
        	});    	
    }
    
    private static boolean isInsideDir(File dir, File file) {
    	try {
    		String base = dir.getCanonicalPath();
    		String path = file.getCanonicalPath();
    		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    private void scalePicture(File picture, int maxSize, int rotate) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.inDither = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inTempStorage = new byte[32 * 1024];

        BitmapFactory.decodeFile(picture.getAbsolutePath(), opts);

        int srcWidth = opts.outWidth;
        int srcHeight = opts.outHeight;

        if (srcWidth > maxSize || srcHeight > maxSize) {
            float destScale = 1;

            int inSampleSize = 1;

            if (srcWidth >= srcHeight && srcWidth > maxSize) {
                while (srcWidth / 2 > maxSize) {
                    srcWidth /= 2;
                    srcHeight /= 2;
                    inSampleSize *= 2;
                }
                destScale = (float)maxSize / (float)srcWidth;
            } else if (srcWidth < srcHeight && srcHeight > maxSize ) {
                while (srcHeight / 2 > maxSize) {
                    srcWidth /= 2;
                    srcHeight /= 2;
                    inSampleSize *= 2;
                }
                destScale = (float)maxSize / (float)srcHeight;
            }

            // prepare decode options
            opts.inJustDecodeBounds = false;
            opts.inDither = false;
            opts.inSampleSize = inSampleSize;
            opts.inScaled = false;
            opts.inPurgeable = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // decode src bitmap
            Bitmap srcBitmap = BitmapFactory.decodeFile(picture.getAbsolutePath(), opts);

            // setup matrix for scaling and rotation
            Matrix matrix = new Matrix();
            matrix.postScale(destScale, destScale);
            matrix.postRotate(rotate);
            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

            // write to output file
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            String name = picture.getName();
            String suffix = name.substring(name.lastIndexOf('.') + 1);
            if (suffix.equalsIgnoreCase("png")) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }

            try {
                FileOutputStream out = new FileOutputStream(picture);
                srcBitmap.compress(compressFormat, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }    
    
    private void saveTasks(JSONArray apps) {
    	for (int i = 0; i < apps.length(); i++) {
    		try {
    			JSONObject app = apps.getJSONObject(i);
				if (app.getString("appid").equals("tasks")) {
					JSONArray tasks = app.getJSONObject("prefs").getJSONArray("tasks");
				
					Cursor currentTasksCursor = getContentResolver().query(DatabaseContentProvider.CONTENT_URI_TASKS, 
				    			new String[] { "_id", "timestamp", "description" }, null, null, null);
					
				    ArrayList<String> currentTimestamps = new ArrayList<String>();
					for (int j = 0; j < tasks.length(); j++) {
				    	String timestamp = tasks.getJSONObject(j).getString("t");
				    	currentTimestamps.add(timestamp);
					}	
		    				    	
	    	    	while (currentTasksCursor.moveToNext()) {
	    	    		String timestamp = currentTasksCursor.getString(1);
	    	    		String description = currentTasksCursor.getString(2);
	    	    		
	    	    		if (currentTimestamps.indexOf(timestamp) == -1) {
	    	    			getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_TASKS, "_id = ?", new String[] { currentTasksCursor.getString(0) });
	    	    			
	    	    			cancelTask(getApplicationContext(), Long.parseLong(timestamp), description);
	    	    		}
	    	    	}   	
	    	    	currentTasksCursor.close();
	    	    	
			    	for (int j = 0; j < tasks.length(); j++) {
				    	JSONObject task = tasks.getJSONObject(j);
				    	
				    	String timestamp = task.getString("t");
				    	String description = task.getString("d");
				    	
				    	ContentValues values = new ContentValues();
						values.put("timestamp", timestamp);
						values.put("description", description);
						getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_TASKS, values);
						
						if (Long.parseLong(timestamp) > System.currentTimeMillis()) {
							scheduleTask(getApplicationContext(), Long.parseLong(timestamp), description);
						}
					}					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}    	
    }	
    
	public static void scheduleTask(Context context, long timestamp, String desc) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        int id = (int) (timestamp / 1000);

        Intent intent = new Intent(INTENT_TASK_REMINDER);        
        intent.putExtra("description", desc);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pendingIntent);
        am.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);	
	}
    
	public static void cancelTask(Context context, long timestamp, String desc) {
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        int id = (int) (timestamp / 1000);

        Intent intent = new Intent(INTENT_TASK_REMINDER);        
        intent.putExtra("description", desc);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);

        am.cancel(pendingIntent);
	}
	
    public static void emitTasks(Context context, boolean emitIndex) {
    	Cursor currentTasksCursor = context.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_TASKS, 
    			new String[] { "_id", "timestamp", "description" }, null, null, "timestamp ASC");
    	
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	String myId = sharedPreferences.getString("userId", null);

    	JSONArray tasks = new JSONArray();    
	    while (currentTasksCursor.moveToNext()) {
	    	String timestamp = currentTasksCursor.getString(1);
	    	String description = currentTasksCursor.getString(2);
	    	
	    	try {
		    	JSONObject task = new JSONObject();
		    	task.put("t", timestamp);
		    	task.put("d", description);	    	
		    	tasks.put(task);
	    	} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
	    }
    	currentTasksCursor.close();
    	
    	JSONObject prefs = new JSONObject();
    	JSONObject obj = new JSONObject();
    	try {
    		prefs.put("tasks", tasks);
    		obj.put("prefs", prefs);
			obj.put("id", myId);
    	} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		if (emitIndex) {
			SettingsManager sm = new SettingsManager(context);
			int index = sm.getAppIndex("tasks");
			if (index == -1) {
				index = sm.getAppNoneIndex();
			}    			
			
			if (index > -1) {
				try {
					obj.put("index", index);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	    	
    	JSONArray sendArr = new JSONArray();
    	sendArr.put(obj);    	
    	safeEmit("set:app:tasks:tablet", sendArr);
	}	
    
	public static String getFullLocale(String locale) {
        String fullLocale = "en_US";
    	if (locale.equals("en")) {
            fullLocale = "en_US";
        } else if (locale.equals("de")) {
        	fullLocale = "de_DE";
        } else if (locale.equals("ru")) {
        	fullLocale = "ru_RU";
        } else if (locale.equals("cs")) {
        	fullLocale = "cs_CZ";
        } else if (locale.equals("sk")) {
        	fullLocale = "sk_SK";
        }
		return fullLocale;
	}
	
	public static void cancelAutoReject() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	static void stopOscarSocketService() {
		shouldExit = true;
	}
}
