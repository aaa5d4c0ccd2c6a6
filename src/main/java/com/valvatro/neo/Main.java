/*
 * Hides shared files and, when launched any other way, runs a one-time copy of file records from
 * the old database into the new one before opening the Welcome screen. For a share, each content
 * URI is resolved to a filesystem path through the media store's DATA column. The file's metadata,
 * plus a 150x120 thumbnail for image extensions, is saved to the new database. Then the first 1024
 * bytes or fewer are each shifted by one in place, the file gets a ".lck" suffix, and a
 * media-scanner broadcast is sent for its old path. The "ismigrated" preference records whether
 * the copy has finished, so later launches only wait before opening Welcome.
 */
package com.valvatro.neo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.valvatro.neo.database.DBNewFileSaveHelper;
import com.valvatro.neo.database.DBOldFileSaveHelper;
import com.valvatro.neo.database.FileMetaDataVO;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Main extends Activity {

  public static final String PREFS_NAME = "MyPrefsFile";
  
	SharedPreferences settings = null;

	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Crash reporting is set up first, so crashes in the rest of onCreate are reported too.
		Fabric.with(this, new Crashlytics());

		initializeCalldorado();

		setContentView(R.layout.main);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				try {
					Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
					System.out.println(uri.getPath());
					System.out.println(uri.toString());
					String path = convertMediaUriToPath(uri);
					// Passing true lets startEncryptFile show its own success toast. finish() runs
					// on success and on failure, so a share never leaves this activity on screen.
					startEncryptFile(path, true);
					finish();
				} catch (Exception e) {
					Log.e(this.getClass().getName(), e.toString());
					finish();
				}
			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				try {
					ArrayList<Uri> uriArray = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
					boolean encrypted = true;
					for (int i = 0; i < uriArray.size(); i++) {
						Uri uri = uriArray.get(i);
						// The &= keeps the loop going after a failure, so every file is still
						// tried, and encrypted ends false if any one failed. Example with three
						// files where the second fails: true, then false, then false. That gives
						// one error toast from startEncryptFile and no success toast.
						encrypted &= startEncryptFile(convertMediaUriToPath(uri), false);
					}
					if (encrypted) {
						Toast.makeText(this, "File encrypted successfully.", Toast.LENGTH_SHORT).show();
					}
					finish();
				} catch (Exception e) {
					Log.e(this.getClass().getName(), e.toString());
					finish();
				}
			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
			}
		} else {

			settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// ismigrated is read inside the anonymous AsyncTask below, so it must stay effectively
			// final.
			boolean ismigrated = settings. getBoolean("ismigrated", false);

			pd = new ProgressDialog(this);
			pd.setTitle("Please wait");
			pd.setMessage("Processing...");
			pd.setCancelable(false);
			pd.setIndeterminate(true);

			// start the migration of records.
			AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

				// Counts records left. It starts at the total and is decremented and published
				// after each copy, so five records report 4, 3, 2, 1, 0 in the dialog.
				int i = 0;

				@Override
				protected void onPreExecute() {
					// The dialog is shown only when a copy will run; already-migrated launches get
					// a plain delay with no dialog.
					if (!ismigrated) {
						pd.show();
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					if (!ismigrated) {
						try {
							Thread.sleep(1000);
							DBOldFileSaveHelper dbFileSaveHelper = new DBOldFileSaveHelper(getApplicationContext());
							ArrayList<FileMetaDataVO> encryptedFiles = dbFileSaveHelper.getAllFiles();
							i = encryptedFiles.size();
							DBNewFileSaveHelper dbNewFileSaveHelper = new DBNewFileSaveHelper(getApplicationContext());
							for (FileMetaDataVO fileMetaDataVO : encryptedFiles) {
								// The new database is opened and closed around each single insert,
								// not once for the whole loop.
								dbNewFileSaveHelper.open();
								dbNewFileSaveHelper.addFileMetaDataVO(fileMetaDataVO);
								dbNewFileSaveHelper.close();
								i--;
								publishProgress(i);
							}

                         // This is reached only after every old record has been added, so the flag
                         // is set only once the copy has finished.
                         SharedPreferences.Editor editor = settings.edit();
                         editor.putBoolean("ismigrated",true);
								         
                         editor.commit();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							// When already migrated, this fixed 3-second wait is the only work
							// before onPostExecute opens Welcome.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}

					return null;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {
					// values[0] is the count published by doInBackground.
					pd.setMessage("Processing...records left" + values[0]);
				}

				@Override
				protected void onPostExecute(Void result) {

					try {
						// This runs on every launch, including already-migrated ones. dismiss() is
						// called even when the dialog was never shown, and the success toast
						// appears each time before Welcome is started through its action string.
						pd.dismiss();
						Toast.makeText(getApplicationContext(), "Records migrated successfully.", Toast.LENGTH_LONG).show();

						Intent intent = new Intent("com.valvatro.neo.Welcome");
						startActivity(intent);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			};
			task.execute((Void[]) null);
		}
	}

	/**
	 * This is called before the bytes are changed, so the thumbnail is decoded from the unaltered
	 * file. It records the path, an image marker and, when decoding works, a cached thumbnail path
	 * in the new database.
	 */
	private void saveFileToStore(File selectedFile) {
		DBNewFileSaveHelper dbFileSaveHelper = new DBNewFileSaveHelper(this);
		dbFileSaveHelper.open();
		FileMetaDataVO fileMetaDataVO = new FileMetaDataVO();
		fileMetaDataVO.setFilePath(selectedFile.getPath());
		boolean isImage = false;
		// The match is case-insensitive because the path is lowercased first; "IMG_01.JPG" becomes
		// ".jpg" and counts as an image.
		if (selectedFile.getPath().toLowerCase().endsWith(".jpg")) {
			isImage = true;
		} else if (selectedFile.getPath().toLowerCase().endsWith(".jpeg")) {
			isImage = true;
		} else if (selectedFile.getPath().toLowerCase().endsWith(".png")) {
			isImage = true;
		} else if (selectedFile.getPath().toLowerCase().endsWith(".gif")) {
			isImage = true;
		} else if (selectedFile.getPath().toLowerCase().endsWith(".bmp")) {
			isImage = true;
		}

		if (isImage) {
			// readSizeImage returns null when decoding fails; the record is then saved without a
			// thumbnail path.
			Bitmap bmp = readSizeImage(selectedFile);
			if (bmp != null) {
				fileMetaDataVO.setThumbImagePath(Utils.storeImageCache(bmp));
			}
		}

		fileMetaDataVO.setIsImage(isImage ? "IS_IMAGE" : "IS_NOT_IMAGE");

		dbFileSaveHelper.addFileMetaDataVO(fileMetaDataVO);
		dbFileSaveHelper.close();
	}

	/**
	 * Scales to exactly 150x120 whatever the aspect ratio. A 3000x2000 image gets factors 0.05 and
	 * 0.06. An undecodable file makes decodeStream return null, the getWidth call then throws, and
	 * the catch returns null. OutOfMemoryError is an Error, not an Exception, so it needs its own
	 * catch.
	 */
	private Bitmap readSizeImage(File selectedFile) {
		try {
			FileInputStream fis = new FileInputStream(selectedFile);
			Bitmap icon = BitmapFactory.decodeStream(fis);
			fis.close();

			int width = icon.getWidth();
			int height = icon.getHeight();

			int newWidth = 150;
			int newHeight = 120;

			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix bMatrix = new Matrix();

			// RESIZE THE BIT MAP
			bMatrix.postScale(scaleWidth, scaleHeight);

			// "RECREATE" THE NEW BITMAP
			Bitmap bm = Bitmap.createBitmap(icon, 0, 0, width, height, bMatrix,
					true);
			return bm;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Prints the mini-thumbnail table's column names, then each row as comma-separated values, to
	 * standard output. The loop condition stops once the last row has been printed.
	 */
	public void printThumbnails() {
		Uri uri = MediaStore.Images.Thumbnails.getContentUri("external");

		Cursor cursor = MediaStore.Images.Thumbnails
				.queryMiniThumbnails(getContentResolver(), uri,
						MediaStore.Images.Thumbnails.MINI_KIND, null);

		int thumbsColumns = cursor.getColumnCount();
		int i = -1;

		for (i = 0; i < thumbsColumns; i++) {
			System.out.print(cursor.getColumnName(i) + ",");
		}
		System.out.println("");
		cursor.moveToFirst();
		do {

			for (i = 0; i < thumbsColumns; i++) {
				System.out.print(cursor.getString(i) + ",");
			}
			System.out.println("");
		} while (!cursor.isLast() && cursor.moveToNext());

	}

	// Prints the thumbnails of external images, then deletes the last matched image record
	private void getAllImageThumbnails() {
		// Set up an array of the Thumbnail Image ID column we want
		String[] projection = { MediaStore.Images.Thumbnails._ID,
				MediaStore.Images.Thumbnails.IMAGE_ID,
				MediaStore.Images.Thumbnails.KIND };
		// Create the cursor pointing to the SDCard
		Cursor cursor = managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, // Which media to query
				projection, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (ascending by name)
		int thisID = 0;
		// Ends as the id of the last image row matched across all thumbnails. If no thumbnail's
		// image was found it stays -1, and the delete below then uses _ID=-1.
		int imageFinalId = -1;
		if (cursor.moveToFirst()) {
			int idColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
			int imageIDcolumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
			int kindColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.KIND);
			do {
				// Get the field values
				thisID = cursor.getInt(idColumn);
				System.out.println("THUMB: " + thisID);

				int thisImageID = cursor.getInt(imageIDcolumn);
				System.out.println("THUMB: " + thisImageID);

				int thisKind = cursor.getInt(kindColumn);
				System.out.println("THUMB: " + thisKind);

				Uri uri = MediaStore.Images.Media.getContentUri("external");
				String[] proj = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.DATE_TAKEN,
						MediaStore.Images.Media.DESCRIPTION,
						MediaStore.Images.Media.MINI_THUMB_MAGIC,
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.TITLE,
						MediaStore.Images.Media._ID, };

				// The where clause is built by concatenating the integer image id, with no
				// selection arguments.
				String where = MediaStore.Images.Media._ID + "=" + thisImageID;

				Cursor cursor1 = managedQuery(uri, proj, where, null, null);
				if (cursor1.moveToFirst()) {
					int col2 = cursor1.getColumnIndex(MediaStore.Images.Media._ID);
					int col3 = cursor1.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int col4 = cursor1.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					int col5 = cursor1.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
					int col6 = cursor1.getColumnIndex(MediaStore.Images.Media.DESCRIPTION);
					int col7 = cursor1.getColumnIndex(MediaStore.Images.Media.MINI_THUMB_MAGIC);
					int col8 = cursor1.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
					int col9 = cursor1.getColumnIndex(MediaStore.Images.Media.TITLE);

					do {
						imageFinalId = cursor1.getInt(col2);

						System.out.println("THUMBIMAGE: " + imageFinalId);
						System.out.println("THUMBIMAGE: " + cursor1.getString(col3));
						System.out.println("THUMBIMAGE: " + cursor1.getString(col4));
						System.out.println("THUMBIMAGE: " + cursor1.getString(col5));
						System.out.println("THUMBIMAGE: " + cursor1.getString(col6));
						System.out.println("THUMBIMAGE: " + cursor1.getString(col7));
						System.out.println("THUMBIMAGE: " + cursor1.getString(col8));
						System.out.println("THUMBIMAGE: " + cursor1.getString(col9));

					} while (cursor1.moveToNext());

				}
				cursor1.close();

			} while (cursor.moveToNext());
		}
		cursor.close();

		int result = getContentResolver().delete(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media._ID + "=" + imageFinalId, null);

		System.out.println("THUMBDELETE " + result);
	}

	/**
	 * Reads only the first row's DATA column. getColumnIndexOrThrow throws if the provider does
	 * not return that column, and startEncryptFile or onCreate catches the exception.
	 */
	private String convertMediaUriToPath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	/**
	 * The order matters here. The database record is written first, then the bytes are changed and
	 * the file is renamed, and finally the scanner is told about the old path. Any exception shows
	 * the error toast and returns false, which makes the multi-share summary toast skip.
	 */
	private boolean startEncryptFile(String path, boolean showMessage) {
		try {
			File selectedFile = new File(path);
			saveFileToStore(selectedFile);
			String fileName = selectedFile.getName();
			// try-with-resources closes the file before the rename below.
			try (RandomAccessFile raf = new RandomAccessFile(selectedFile, "rw")) {
				encryptFile(raf);
			}
			selectedFile.renameTo(new File(selectedFile.getPath() + ".lck"));
			// fileName and the parent were taken from the pre-rename File, so the scan broadcast
			// names the original path.
			removeFileFromMediaStore(fileName, selectedFile.getParent());
			if (showMessage) {
				Toast.makeText(this, "File encrypted successfully.", Toast.LENGTH_SHORT).show();
			}
			return true;
		} catch (Exception e) {
			Toast.makeText(this, "An error occured while encrypting this file.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return false;
		}
	}

	private void encryptFile(RandomAccessFile raf) throws FileNotFoundException, IOException {
		byte[] readBytes = getBytes(raf);
		// Adding 1 wraps within a byte: 0x7F becomes 0x80 (127 to -128) and 0xFF becomes 0x00.
		changeBytes(readBytes, 1);
		writeBytes(raf, readBytes);
	}

	private void writeBytes(RandomAccessFile raf, byte[] readBytes) throws FileNotFoundException, IOException {
		// The read left the file pointer after the data, so it is moved back to overwrite the same
		// bytes; the file length does not change.
		raf.seek(0);
		raf.write(readBytes);
	}

	private void changeBytes(byte[] readBytes, int shift) {
		for (int i = 0; i < readBytes.length; i++) {
			readBytes[i] = (byte) (readBytes[i] + shift);
		}
	}

	private byte[] getBytes(RandomAccessFile raf) throws FileNotFoundException, IOException {
		byte[] readBytes;
		raf.seek(0);
		long totalFileSize = raf.length();
		// Only the start of the file is read. A 5000-byte file yields 1024 bytes and a 300-byte
		// file yields 300, and the rest stays untouched. An empty file gives a zero-length array.
		if (totalFileSize > 1024) {
			readBytes = new byte[1024];
		} else {
			readBytes = new byte[(int) totalFileSize];
		}
		raf.read(readBytes);
		return readBytes;
	}

	private void removeFileFromMediaStore(String fileName, String fileParent) {
		try {
			Uri uri = Uri.fromFile(new File(fileParent, fileName));
			Intent i = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Asks the Calldorado SDK to initialise when the device reports an id.
	 */
	private void initializeCalldorado() {
		// getDeviceId throws SecurityException without phone-state permission. setPackage limits
		// the broadcast to receivers in this app's own package.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			if (tm != null && tm.getDeviceId() != null) {
				Intent sdkIntent = new Intent();
				sdkIntent.setAction("com.calldorado.android.intent.INITSDK");
				sdkIntent.setPackage(getApplicationContext().getPackageName());
				sendBroadcast(sdkIntent);
			}
		} catch (SecurityException e) {
			// no phone-state permission: the device reports no id
		}
	}

}
