/*
 * A singleton background worker that turns queued cursor positions into thumbnail messages for a
 * Handler. init stores the cursor and context and starts a thread. run loads the stored file
 * records once, then polls the queue every 5 ms and takes the newest position, because addId
 * inserts at the front. For each position it reads the image id and DATA path and swaps in the app
 * logo when the path matches a stored record. It then sends message 200 carrying an ImageBitmapVO
 * under "DATA". setHandler and init must be called before positions are queued; records saved
 * after the thread starts are not seen by this thread.
 */
package com.valvatro.neo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.valvatro.neo.database.DBNewFileSaveHelper;
import com.valvatro.neo.database.FileMetaDataVO;

import java.util.ArrayList;
import java.util.Vector;

public class MediaStoreImageFetcher implements Runnable {

	private static MediaStoreImageFetcher mediaStoreImageFetcher;
	private Context context;
	private volatile boolean isRunning = false;
	private Vector<Integer> ids = new Vector<Integer>();
	private Handler handler;
	private Cursor imagecursor;

	public static MediaStoreImageFetcher getInstance() {
		if (mediaStoreImageFetcher == null) {
			mediaStoreImageFetcher = new MediaStoreImageFetcher();
		}
		return mediaStoreImageFetcher;
	}

	public void init(Cursor imagecursor, Context context) {
		this.context = context;
		this.imagecursor = imagecursor;
		isRunning = true;
		Thread t = new Thread(this);
		t.start();
	}

	public void stopThread(boolean val) {
		// Passing false ends the run loop after its current pass; passing true only sets the flag
		// and starts nothing.
		isRunning = val;
	}

	public void addId(int id) {
		ids.insertElementAt(id, 0);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		DBNewFileSaveHelper dbFileSaveHelper = new DBNewFileSaveHelper(context);
		ArrayList<FileMetaDataVO> encryptedFiles = dbFileSaveHelper
				.getAllFiles();
		while (isRunning) {
			int id = -1;
			try {
				if (ids.size() == 0) {
					Thread.sleep(5);
					continue;
				}

				final int idColumnIndex = imagecursor
						.getColumnIndex(MediaStore.Images.Media._ID);
				id = ids.get(0);
				// ids hold cursor positions, not media ids; the media id comes from the _ID column
				// at that position.
				imagecursor.moveToPosition(id);
				int imageId = imagecursor.getInt(idColumnIndex);

				final int dataColumnIndex = imagecursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
						context.getContentResolver(), imageId,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
				String path = imagecursor.getString(dataColumnIndex);
				
				// Example: "/mnt/sdcard/a.jpg" becomes "/sdcard/a.jpg" before the comparison
				// below.
				if (path.startsWith("/mnt")) {
					path = path.replaceFirst("/mnt", "");
				}
				
				// The int is boxed, so this removes by value, not index, and only the first equal
				// entry. A duplicate queued id is processed again on a later pass.
				ids.removeElement(id);

				boolean isLocked = false;
				for (FileMetaDataVO fileMetaDataVO : encryptedFiles) {
					if (fileMetaDataVO.getFilePath().equals(path)) {
						isLocked = true;
						break;
					}
				}
				Bundle bundle = new Bundle();
				ImageBitmapVO imageBitmapVO = new ImageBitmapVO();
				if (isLocked) {
					Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
					imageBitmapVO.setBitmap(icon);
				} else {
					imageBitmapVO.setBitmap(thumbnail);
				}
				
				imageBitmapVO.setId(id);
				imageBitmapVO.setPath(path);
				bundle.putSerializable("DATA", imageBitmapVO);
				Message message = Message.obtain();
				message.what = 200;
				message.setData(bundle);
				message.setTarget(handler);
				message.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the id is dropped, so a failing position is not retried forever; if
				// the failure came before id was set, removing -1 changes nothing.
				ids.removeElement(id);
			}
		}
	}

	public boolean isThreadRunning() {
		return isRunning;
	}

}
