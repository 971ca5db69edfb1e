package com.jaltabex.oscarsenior;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jaltabex.oscarsenior.util.ConnectivityInfo;
import com.jaltabex.oscarsenior.util.ContactTile;
import com.jaltabex.oscarsenior.util.ContactTileStatic;

public class ContactsCursorAdapter extends CursorAdapter {

	private boolean flipTiles = false;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	public ContactsCursorAdapter(Context context, boolean flipTiles) {
	    super(context, null, 0);
	    this.flipTiles = flipTiles;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag(R.id.TAG_VIEW_HOLDER);
		final String contactId = cursor.getString(1);

		final String firstName = cursor.getString(2);
		final String secondName = cursor.getString(3);
		view.setTag(R.id.TAG_CONTACT_ID, cursor.getString(1));
		view.setTag(R.id.TAG_CONTACT_NAME, cursor.getString(2) + " " + cursor.getString(3));

		final boolean unavailable = 
				ConnectivityInfo.getConnectionType(context).equals("none") || 
				SocketConnectionService.socket == null || 
				!SocketConnectionService.socket.isConnected() || 
				!SocketConnectionService.isConnected;
		
		imageLoader.displayImage("http://profile-images.example/" + contactId + "/profile.jpg",
				holder.contactPhotoView, 
				OscarApplication.imageDisplayOptions,
				new ImageLoadingListener() {
				    @Override
				    public void onLoadingStarted(String imageUri, View view) {
				    }
				    @Override
				    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				    }
				    @Override
				    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				        if (unavailable)
		                    ((ImageView)view).setImageDrawable(
		                            convertToGrayscale(new BitmapDrawable(context.getResources(), loadedImage)));
		                else
		                    ((ImageView)view).setImageDrawable(
		                            new BitmapDrawable(context.getResources(), loadedImage));
				    }
				    @Override
				    public void onLoadingCancelled(String imageUri, View view) {
				    }
				});
		
		holder.contactNameView.setText(firstName + "\n" + secondName);
		
		if (unavailable) {
			holder.frontLayout.setBackgroundResource(R.drawable.bg_contact_not_connected);
			if (flipTiles) {
				holder.backLayout.setBackgroundResource(R.drawable.bg_contact_not_connected);
				holder.contactStatusView.setImageResource(R.drawable.ic_contact_status_disabled);
			}
		}
		else {
			if (cursor.getInt(4) != 0) {
				holder.frontLayout.setBackgroundResource(R.drawable.bg_contact_online);
				if (flipTiles) {
					holder.backLayout.setBackgroundResource(R.drawable.bg_contact_online);
					holder.contactStatusView.setImageResource(R.drawable.ic_contact_status_online);
				}
			}
			else {
				holder.frontLayout.setBackgroundResource(R.drawable.bg_contact_offline);
				if (flipTiles) {
					holder.backLayout.setBackgroundResource(R.drawable.bg_contact_offline);
					holder.contactStatusView.setImageResource(R.drawable.ic_contact_status_offline);
				}
			}
		}
		
		int missedCalls = cursor.getInt(5);
		if (flipTiles) {
			holder.frontCallsCounter.setText(String.valueOf(missedCalls));
			holder.backCallsCounter.setText(String.valueOf(missedCalls));
		}
		else {
			holder.callsCounter.setText(String.valueOf(missedCalls));
		}
		
		new AsyncTask<String, Void, Integer[]>() {

			@Override
			protected Integer[] doInBackground(String... params) {
				
				Cursor messagesCountCursor = context.getContentResolver().query(
						DatabaseContentProvider.CONTENT_URI_MESSAGES, 
						new String[] {"_id", "seen"}, 
						"sender = ? AND seen = ?", 
						new String[]{params[0], "0"}, 
						null);
				
				Cursor picturesCountCursor = context.getContentResolver().query(
						DatabaseContentProvider.CONTENT_URI_PICTURES, 
						new String[] {"_id", "seen"}, 
						"sender = ? AND seen = ?", 
						new String[]{params[0], "0"}, 
						null);
				
				int messagesCount = messagesCountCursor.getCount();
				int picturesCount =picturesCountCursor.getCount();
				
				messagesCountCursor.close();
				picturesCountCursor.close();
				
				return new Integer[]{messagesCount, picturesCount};
			}

			@Override
			protected void onPostExecute(Integer[] result) {
				if (flipTiles) {
					holder.frontMessagesCounter.setText(String.valueOf(result[0]));
					holder.backMessagesCounter.setText(String.valueOf(result[0]));
					holder.frontPicturesCounter.setText(String.valueOf(result[1]));
					holder.backPicturesCounter.setText(String.valueOf(result[1]));
				}
				else {
					holder.messagesCounter.setText(String.valueOf(result[0]));
					holder.picturesCounter.setText(String.valueOf(result[1]));
				}
			}
			
		}.execute(contactId);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((Activity)context).getFragmentManager()
	            	.beginTransaction()
	                	.replace(R.id.container, ContactDetailFragment.newInstance(contactId))
	                	.commit();
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    int position = cursor.getPosition();
	    if (position == -1) position = 0;
		
	    int numColumns = ((GridView) parent).getNumColumns();
		int totalHeight = 2 * MainActivity.homeTileHeight + context.getResources().getDimensionPixelSize(R.dimen.tile_margin);
		double tileHeight = (double)(totalHeight - ((numColumns - 1) * context.getResources().getDimension(R.dimen.tile_margin))) / numColumns;
		
		View v;
		if (flipTiles) {
			v = new ContactTile(context, ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.round(tileHeight), position, numColumns);
			ViewHolder viewHolder = new ViewHolder((ContactTile)v);
			v.setTag(R.id.TAG_VIEW_HOLDER, viewHolder);
		}
		else {
			v = new ContactTileStatic(context, ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.round(tileHeight), numColumns);			
			ViewHolder viewHolder = new ViewHolder((ContactTileStatic)v);
			v.setTag(R.id.TAG_VIEW_HOLDER, viewHolder);
		}
		
		return v;
	}

	private static class ViewHolder {
		private RelativeLayout frontLayout;
		private RelativeLayout backLayout;
		private ImageView contactPhotoView;
		private TextView contactNameView;
		private ImageView contactStatusView;
		private TextView frontCallsCounter;
		private TextView backCallsCounter;
		private TextView frontMessagesCounter;
		private TextView backMessagesCounter;
		private TextView frontPicturesCounter;
		private TextView backPicturesCounter;
		
		private TextView callsCounter;
		private TextView messagesCounter;
		private TextView picturesCounter;
		
		private ViewHolder(ContactTile view) {
			this.frontLayout = (RelativeLayout) view.findViewById(R.id.layout_front);
			this.backLayout = (RelativeLayout) view.findViewById(R.id.layout_back);
			this.contactPhotoView = (ImageView) this.frontLayout.findViewById(R.id.contact_photo);
			this.contactNameView = (TextView) this.backLayout.findViewById(R.id.contact_name);
			this.contactStatusView = (ImageView) this.backLayout.findViewById(R.id.contact_status);
			this.frontCallsCounter = (TextView) this.frontLayout.findViewById(R.id.missed_calls_counter);
			this.backCallsCounter = (TextView) this.backLayout.findViewById(R.id.missed_calls_counter);
			this.frontMessagesCounter = (TextView) this.frontLayout.findViewById(R.id.unread_messages_counter);
			this.backMessagesCounter = (TextView) this.backLayout.findViewById(R.id.unread_messages_counter);
			this.frontPicturesCounter = (TextView) this.frontLayout.findViewById(R.id.unseen_picures_counter);
			this.backPicturesCounter = (TextView) this.backLayout.findViewById(R.id.unseen_picures_counter);
		}
		
		private ViewHolder(ContactTileStatic view) {
			this.frontLayout = (RelativeLayout) view.findViewById(R.id.layout_front);
			this.contactPhotoView = (ImageView) view.findViewById(R.id.contact_photo);
			this.contactNameView = (TextView) view.findViewById(R.id.contact_name);
			this.callsCounter = (TextView) view.findViewById(R.id.missed_calls_counter);
			this.messagesCounter = (TextView) view.findViewById(R.id.unread_messages_counter);
			this.picturesCounter = (TextView) view.findViewById(R.id.unseen_picures_counter);
		}
	}
	
	private Drawable convertToGrayscale(Drawable drawable)
    {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		drawable.setColorFilter(filter);

		return drawable;
    }
}
