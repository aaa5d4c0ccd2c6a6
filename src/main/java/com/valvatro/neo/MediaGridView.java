/*
 * Shows one MediaStore collection in a grid: pictures, or videos when the VIDEOS extra is true.
 * onCreate copies every _id into mediaIds and hands the cursor and this screen's handler to the
 * shared fetcher. The adapter queues each shown position with addId, and the handler puts each
 * fetched bitmap into the cell tagged with that position. A tap shares the row's content URI to
 * Main, and onDestroy stops the fetcher.
 */
package com.valvatro.neo;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * The picker screen: the MediaStore's pictures, or its videos (extra VIDEOS), with thumbnails that
 * MediaStoreImageFetcher or MediaStoreVideoFetcher fetch in the background. Tapping one locks it through Main.
 */
public class MediaGridView extends Activity implements OnItemClickListener {

	public static final String VIDEOS = "VIDEOS";

	private boolean videos;
	private Uri contentUri;
	private long[] mediaIds;
	private GridView grid;

	/**
	 * Built with the activity on the main thread, so fetched thumbnails are set there; only
	 * messages whose what is 200 are handled, and they carry an ImageBitmapVO under "DATA".
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 200) {
				ImageBitmapVO imageBitmapVO = (ImageBitmapVO) msg.getData().getSerializable("DATA");
				// Each cell carries its current position as its tag, so a bitmap for a position
				// whose cell has since been recycled finds no cell and is dropped.
				ImageView cell = (ImageView) grid.findViewWithTag(imageBitmapVO.getId());
				if (cell != null) {
					cell.setImageBitmap(imageBitmapVO.getBitmap());
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mediagrid);
		videos = getIntent().getBooleanExtra(VIDEOS, false);
		if (videos) {
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		Cursor cursor = getContentResolver().query(contentUri,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null, null);
		// the ids are read here, as the fetcher moves the cursor on its own thread
		mediaIds = new long[cursor.getCount()];
		// moveToPosition returns false past the last row, so the loop stops at getCount; an empty
		// collection gives an empty grid.
		for (int i = 0; cursor.moveToPosition(i); i++) {
			mediaIds[i] = cursor.getLong(0);
		}
		if (videos) {
			MediaStoreVideoFetcher.getInstance().setHandler(handler);
			MediaStoreVideoFetcher.getInstance().init(cursor, getApplicationContext());
		} else {
			MediaStoreImageFetcher.getInstance().setHandler(handler);
			MediaStoreImageFetcher.getInstance().init(cursor, getApplicationContext());
		}
		grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new CellAdapter());
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setClass(this, Main.class);
		// id is getItemId's value, the row's _id, so the cell of _id 17 sends contentUri/17, just
		// as a share from another app would.
		intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(contentUri, id));
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		if (videos) {
			MediaStoreVideoFetcher.getInstance().stopThread(false);
		} else {
			MediaStoreImageFetcher.getInstance().stopThread(false);
		}
		super.onDestroy();
	}

	private class CellAdapter extends BaseAdapter {

		public int getCount() {
			return mediaIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return mediaIds[position];
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView cell = (ImageView) convertView;
			if (cell == null) {
				cell = new ImageView(MediaGridView.this);
				cell.setLayoutParams(new GridView.LayoutParams(150, 150));
				cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// The cell is tagged and cleared before addId, so a recycled cell drops the old
			// position's bitmap and matches only this position's result.
			cell.setTag(position);
			cell.setImageBitmap(null);
			if (videos) {
				MediaStoreVideoFetcher.getInstance().addId(position);
			} else {
				MediaStoreImageFetcher.getInstance().addId(position);
			}
			return cell;
		}
	}
}
