/*
 * Does the same work as the image fetcher for video rows. It reads positions queued by addId,
 * newest first, every 5 ms, and sends message 200 with an ImageBitmapVO to the Handler. The logo
 * replaces the micro thumbnail when the path matches a record loaded once at thread start. It
 * differs in that the processed id is removed in a finally block after every attempt, success or
 * failure, rather than before the message is sent. init and setHandler must be called before
 * positions are queued.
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

public class MediaStoreVideoFetcher implements Runnable {

	private static MediaStoreVideoFetcher mediaStoreVideoFetcher;
	private Context context;
	private volatile boolean isRunning = false;
	private Vector<Integer> ids = new Vector<Integer>();
	private Handler handler;
	private Cursor videocursor;

	public static MediaStoreVideoFetcher getInstance() {
		if (mediaStoreVideoFetcher == null) {
			mediaStoreVideoFetcher = new MediaStoreVideoFetcher();
		}
		return mediaStoreVideoFetcher;
	}

	public void init(Cursor videocursor, Context context) {
		this.context = context;
		this.videocursor = videocursor;
		isRunning = true;
		Thread t = new Thread(this);
		t.start();
	}

	public void stopThread(boolean val) {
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
		ArrayList<FileMetaDataVO> encryptedFiles = dbFileSaveHelper.getAllFiles();
		while (isRunning) {
			int id = -1;
			try {
				if (ids.size() == 0) {
					Thread.sleep(5);
					continue;
				}

				final int idColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Media._ID);

				id = ids.get(0);
				// Like the image fetcher, ids are cursor positions; the video media id is read
				// from _ID there.
				videocursor.moveToPosition(id);
				int videoId = videocursor.getInt(idColumnIndex);

				// Images.Media.DATA and Video.Media.DATA are the same column name in MediaStore,
				// so this reads the video's path.
				final int dataColumnIndex = videocursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
						context.getContentResolver(), videoId,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
				String path = videocursor.getString(dataColumnIndex);

				// Example: "/mnt/sdcard/v.mp4" becomes "/sdcard/v.mp4" before it is compared with
				// stored paths.
				if (path.startsWith("/mnt")) {
					path = path.replaceFirst("/mnt", "");
				}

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
			} finally {
				// Removes the boxed value, so it runs after success too. A queued duplicate of the
				// same id loses only its first occurrence.
				ids.removeElement(id);
			}
		}
	}

	public boolean isThreadRunning() {
		return isRunning;
	}

}
