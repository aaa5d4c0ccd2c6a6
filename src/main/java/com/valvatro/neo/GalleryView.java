/*
 * Shows the locked files recorded in the database in a horizontal gallery, with a large preview of
 * the selected item, and offers two actions on it. Unlock reverses the byte shift on the stored
 * ".lck" file in place, renames it back, drops its database row and thumbnail, and asks the media
 * scanner to index it. Launch runs a background task that either writes an unshifted temporary
 * copy of an image for a viewer activity or starts the local Jetty server and opens a stream URL
 * for a player. The task reports progress through Message objects sent to an inner Handler, which
 * updates the progress dialog on the main thread. The selection index runId, set by the gallery
 * listener, picks the entry of encryptedFiles that Unlock, Launch and the preview fallback work
 * on.
 */
package com.valvatro.neo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvatro.neo.database.DBNewFileSaveHelper;
import com.valvatro.neo.database.FileMetaDataVO;
import com.valvatro.neo.jetty.JettyHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GalleryView extends Activity implements OnClickListener {
    boolean up = false;
    int x = 0;
    int setterId = -1;
    /**
     * Position of the currently selected gallery item; it indexes encryptedFiles, so it must be
     * refreshed whenever that list is replaced.
     */
    int runId = 0;
    boolean runThread = false;
    private ImageAdapter imageAdapter;
    ImageView imageView;
    private FileMetaDataVO fileMetaDataVO;
    /**
     * Entries loaded from the database; the adapter, the button handlers and the message handler
     * all read this one list, so reassigning it changes what each of them sees.
     */
    private ArrayList<FileMetaDataVO> encryptedFiles;
    /**
     * Created in a field initializer while the activity is built on the main thread, so its
     * messages are handled on that thread even when sent from the background task.
     */
    private HTTPHandler handler = new HTTPHandler();
    private ProgressDialog progressDialog;
    private Button launchButton;
    /**
     * Unshifted copy of the last launched image; kept in a field so onActivityResult can delete it
     * once the viewer returns.
     */
    private File tempFile;
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Window features must be requested before setContentView, which is why this comes first; it
	// enables the title-bar spinner that the handler toggles.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	DBNewFileSaveHelper dbFileSaveHelper = new DBNewFileSaveHelper(
		getApplicationContext());
	encryptedFiles = dbFileSaveHelper.getAllFiles();
	Toast.makeText(getBaseContext(), "Displaying file please wait...",
		Toast.LENGTH_SHORT).show();
	tracker = GoogleAnalyticsTracker.getInstance();
	tracker.startNewSession("UA-00000000-0", 30, this);
	tracker.trackPageView("/GalleryView");

	// An empty list is only reported here; the gallery is still built and simply shows no items.
	if (encryptedFiles.size() == 0) {
	    Toast.makeText(
		    getBaseContext(),
		    "No files found. Please lock some pictures/videos from other icons.",
		    Toast.LENGTH_LONG).show();
	}
	setContentView(R.layout.galleryviewmain);
	// Horizontal style with a maximum of 100 so the percent values sent by the background task can
	// be passed straight to setProgress; it cannot be cancelled by the user, only dismissed by
	// code.
	progressDialog = new ProgressDialog(GalleryView.this);
	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	progressDialog.setCancelable(false);
	progressDialog.setMessage("Decrypting file before launch...");
	progressDialog.setMax(100);

	Gallery gallery = (Gallery) findViewById(R.id.Gallery01);
	imageAdapter = new ImageAdapter(GalleryView.this);
	gallery.setAdapter(imageAdapter);
	launchButton = (Button) findViewById(R.id.Launch);
	launchButton.setOnClickListener(this);
	Button unLockButton = (Button) findViewById(R.id.Unlock);
	// Unlock restores the selected file permanently: shift back, rename, forget it in the
	// database, then rebuild the gallery from a fresh query.
	unLockButton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		if (encryptedFiles.size() == 0) {
		    Toast.makeText(
			    getBaseContext(),
			    "No files found. Please lock some pictures/videos from from other icons.",
			    Toast.LENGTH_LONG).show();
		}
		else {
		    FileMetaDataVO fileMetaDataVO = encryptedFiles.get(runId);
		    // The database holds the plain path; the bytes on disk live under the same path with
		    // ".lck" appended.
		    File selectedFile = new File(
			    fileMetaDataVO.getFilePath() + ".lck");
		    String path = selectedFile.getPath();
		    path = path.replace(".lck", "");
		    DBNewFileSaveHelper dbFileSaveHelper = new DBNewFileSaveHelper(
			    getApplicationContext());
		    try {
			// Decrypt the file.
			try (RandomAccessFile raf = new RandomAccessFile(
				selectedFile, "rw")) {
			    // Opened read-write because decryptFile rewrites the shifted head of the file in
			    // place; try-with-resources closes it before the rename below.
			    decryptFile(raf);
			}

			// Remove .lck from the file name.
			File newFile = new File(selectedFile.getPath().replace(
				".lck", ""));
			// The return value is not checked, so a failed rename still continues to the database
			// removal.
			selectedFile.renameTo(newFile);

			// The row is keyed by the path without ".lck"; for "/sdcard/a.jpg.lck" the key removed
			// is "/sdcard/a.jpg".
			dbFileSaveHelper.open();
			System.out.println(dbFileSaveHelper
				.removeFileMetaDataVO(path));
			Utils.deleteCacheFile(fileMetaDataVO.getThumbImagePath());
			dbFileSaveHelper.close();

			// Done after the rename so the scanner indexes the file under its restored name.
			addFileToMediaStore(newFile);

			Toast.makeText(
				getApplicationContext(),
				"File decrypted successfully and restored to Phone Gallery. This may take some time...",
				Toast.LENGTH_SHORT).show();
			// Requery and install a new adapter so the gallery drops the unlocked entry; getCount
			// reads this reassigned field.
			encryptedFiles = dbFileSaveHelper.getAllFiles();
			imageAdapter = new ImageAdapter(
				getApplicationContext());
			gallery.setAdapter(imageAdapter);
			// With no files left no item gets selected, so the large preview is cleared by hand
			// instead of keeping the old picture.
			if (encryptedFiles.size() == 0) {
			    imageView.setImageBitmap(null);
			}
		    } catch (Exception e) {
			Toast.makeText(getApplicationContext(),
				"An error occured while decrypting this file.",
				Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		    }
		}
	    }
	});
	imageView = (ImageView) findViewById(R.id.ImageView01);
	gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View v,
		    int position, long id) {
		// Stored before the null check so Unlock and Launch act on this position even when no view
		// is passed.
		runId = position;
		if (imageView != null && v != null) {

		    // Copies the bitmap already shown by the gallery cell into the large preview, so no
		    // file is read again on selection.
		    imageView.setImageBitmap(((BitmapDrawable) ((ImageView) v)
			    .getDrawable()).getBitmap());
		}
	    }

	    public void onNothingSelected(AdapterView<?> parent) {
		Toast.makeText(getBaseContext(), "Nothing Selected.",
			Toast.LENGTH_SHORT).show();
	    }
	});
	// Admob
	AdView mAdView = (AdView) findViewById(R.id.adView);
	AdRequest adRequest = new AdRequest.Builder().build();
	mAdView.loadAd(adRequest);
    }

    /**
     * Undoes the lock format: read the head of the file, subtract one from each byte, write it
     * back over the same range.
     */
    private void decryptFile(RandomAccessFile raf)
	    throws FileNotFoundException, IOException {
	byte[] readBytes = getBytes(raf);
	changeBytes(readBytes, -1);
	writeBytes(raf, readBytes);
    }

    private void changeBytes(byte[] readBytes, int shift) {
	for (int cnt = 0; cnt < readBytes.length; cnt++) {
	    // Arithmetic is done in int and cast back, so values wrap: with shift -1 a byte of 0
	    // becomes -1 (0xFF), and -128 becomes -129, which casts to 127.
	    int singleByte = readBytes[cnt];
	    singleByte = singleByte + shift;
	    readBytes[cnt] = (byte) singleByte;
	}
    }

    // Only the first 1024 bytes of a locked file are shifted.
    private byte[] getBytes(RandomAccessFile raf)
	    throws FileNotFoundException, IOException {

	// Rewinds first so the read always starts at offset 0, whatever position the file pointer had.
	raf.seek(0l);
	byte[] readBytes = null;
	long totalFileSize = raf.length();
	// Caps the buffer at the 1024-byte head: a 5000-byte file gives 1024 bytes, a 500-byte file
	// gives 500, an empty file gives an empty array and nothing changes.
	if (totalFileSize > 1024) {
	    readBytes = new byte[1024];
	} else {
	    readBytes = new byte[(int) totalFileSize];
	}
	raf.read(readBytes);
	return readBytes;

    }

    private void writeBytes(RandomAccessFile raf, byte[] readBytes)
	    throws FileNotFoundException, IOException {

	// Seeks back to 0 because the read advanced the pointer; the write covers exactly the bytes
	// read, so the file length is unchanged.
	raf.seek(0l);
	raf.write(readBytes);

    }

 private void addFileToMediaStore(File selectedFile)
 throws FileNotFoundException {
// ACTION_MEDIA_SCANNER_SCAN_FILE asks the platform scanner to index this file so it shows up again
// in other media apps.
Uri uri = Uri.fromFile(selectedFile);
Intent intent = new Intent(
	Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
sendBroadcast(intent);
 }

    @Override
    public void onClick(View v) {
	// Only the launch button is registered with this listener; Unlock has its own anonymous
	// listener.
	if (v == launchButton) {
	    if (encryptedFiles.size() == 0) {
		Toast.makeText(
			getBaseContext(),
			"No files found. Please lock some pictures/videos from other icons.",
			Toast.LENGTH_LONG).show();
	    }
	    else {
		// Reset before showing so a second launch does not start from the previous run's percent.
		progressDialog.setProgress(0);
		LaunchAsyncTask launchAsyncTask = new LaunchAsyncTask();
		launchAsyncTask.execute(new Object());
		progressDialog.show();
	    }
	}
    }

    class LaunchAsyncTask extends AsyncTask {
	@Override
	protected Object doInBackground(Object... params) {
	    try {

		// runId is read on the background thread when the task runs, and the chosen entry is kept
		// in a field.
		fileMetaDataVO = encryptedFiles.get(runId);
		// Only the exact marker "IS_IMAGE" takes the image path; every other value, including
		// other file types, goes through the streaming path.
		if (fileMetaDataVO.getIsImage().equals("IS_IMAGE")) {
		    handleImageLaunch(fileMetaDataVO);
		}
		else {
		    handleStreamedVideoLaunch(fileMetaDataVO);
		}
	    } catch (Exception e) {
		e.printStackTrace();
		// Any failure in either launch path is turned into a final 100 percent message with an
		// error text, which makes the handler toast it and dismiss the dialog.
		Bundle bundle = new Bundle();
		bundle.putInt(HTTPHandler.PROGRESS_PERCENT, 100);
		bundle.putString(HTTPHandler.PROGRESS_ERROR,
			"Failed to launch file");
		Message message = Message.obtain();
		message.what = HTTPHandler.LOADING_IMAGE;
		message.setData(bundle);
		message.setTarget(handler);
		message.sendToTarget();
	    }
	    // Reached on success and on failure, so the dialog closes once the viewer or player has
	    // been started.
	    progressDialog.dismiss();
	    return null;
	}

	private void handleStreamedVideoLaunch(FileMetaDataVO fileMetaDataVO)
		throws Exception {

	    Log.d("ILOCK", fileMetaDataVO.getFilePath());

	    // The server is started and then polled, because it comes up asynchronously and the URL
	    // below is only usable once it runs.
	    JettyHelper.start();

	    int count = 1;
	    // Polls at most five times, 5 s apart, sending 20, 40, 60, 80, 100 percent; if the server
	    // is still down when count reaches 6, the exception ends the launch after about 25 s.
	    while (!JettyHelper.isRunning) {
		if (count > 5) {
		    throw new Exception("Unable to launch video");
		}
		Thread.sleep(5000l);
		Bundle bundle = new Bundle();

		bundle.putInt(HTTPHandler.PROGRESS_PERCENT, count * 20);
		Message message = Message.obtain();
		message.what = HTTPHandler.LOADING_IMAGE;
		message.setData(bundle);
		message.setTarget(handler);
		message.sendToTarget();
		count++;
	    }

	    String filePath = fileMetaDataVO.getFilePath();

	    // The path becomes a query parameter, so slashes and spaces must be percent-encoded to
	    // survive in the URL.
	    filePath = URLEncoder.encode(filePath);

	    // The player fetches from this local address, and the server returns the file contents for
	    // the path given in the video parameter.
	    String url = "http://localhost:" + JettyHelper.PORT + "/?video=" + filePath;

	    // the player gets the video decrypted, streamed by JettyHelper
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    // The MIME type comes from the text after the last dot, lowercased: "/sdcard/Clip.MP4"
	    // gives "mp4". With no dot the index is 0 and the whole lowercased path is passed as the
	    // extension.
	    intent.setDataAndType(Uri.parse(url), MimeTypeMap.getSingleton()
		    .getMimeTypeFromExtension(fileMetaDataVO.getFilePath().toLowerCase()
			    .substring(fileMetaDataVO.getFilePath().lastIndexOf('.') + 1)));
	    startActivityForResult(intent, 123);
	}

	private void handleVideoLaunch(FileMetaDataVO fileMetaDataVO)
		throws Exception {

	    Intent myIntent = new Intent();
	    myIntent.setAction(android.content.Intent.ACTION_VIEW);

	    // Video files
	    Log.d("ApP",
		    fileMetaDataVO.getFilePath().toLowerCase()
			    .substring(fileMetaDataVO.getFilePath().lastIndexOf('.') + 1));
	    myIntent.setDataAndType(Uri.fromFile(new File(fileMetaDataVO
		    .getFilePath() + ".lck")), MimeTypeMap.getSingleton()
		    .getMimeTypeFromExtension(fileMetaDataVO.getFilePath().toLowerCase()
			    .substring(fileMetaDataVO.getFilePath().lastIndexOf('.') + 1)));

	    startActivityForResult(myIntent, 123);
	}

	private void handleImageLaunch(FileMetaDataVO fileMetaDataVO)
		throws Exception {
	    // The suffix keeps the dot and extension, for example ".jpg", so the viewer sees a usable
	    // file type; a path without a dot makes substring(-1) throw, which doInBackground reports
	    // as a failed launch.
	    tempFile = File.createTempFile("."+System.currentTimeMillis(), fileMetaDataVO.getFilePath().toLowerCase().substring(fileMetaDataVO.getFilePath().lastIndexOf('.')));
	    FileInputStream fis = new FileInputStream(new File(
		    fileMetaDataVO.getFilePath() + ".lck"));
	    FileOutputStream fos = new FileOutputStream(tempFile);
	    // For a local file available() gives the remaining byte count, used as the total for the
	    // percent below.
	    long totalFileSize = fis.available();
	    long totalRead = 0;
	    byte[] dataArray = new byte[1024];
	    int count = fis.read(dataArray);
	    // Mirrors getBytes/changeBytes: only the first 1024-byte read is shifted back, and later
	    // blocks are copied unchanged.
	    boolean firstBlockShifted = false;
	    while (count != -1) {
		// Only the first block is shifted.
		if (!firstBlockShifted) {
		    for (int cnt = 0; cnt < count; cnt++) {
			dataArray[cnt] -= 1;
		    }
		    firstBlockShifted = true;
		}

		fos.write(dataArray, 0, count);
		totalRead += count;
		// Percent is computed in long before the cast: for 3000 bytes it reports 34, 68 and then
		// 100. An empty file never enters the loop, so the zero total is never divided by.
		int percent = (int) (100 * totalRead / totalFileSize);
		Bundle bundle = new Bundle();
		bundle.putInt(HTTPHandler.PROGRESS_PERCENT, percent);
		Message message = Message.obtain();
		message.what = HTTPHandler.LOADING_IMAGE;
		message.setData(bundle);
		message.setTarget(handler);
		message.sendToTarget();
		count = fis.read(dataArray);
	    }
	    fis.close();
	    fos.close();
	    // The viewer activity is reached by this action string and gets the temp File itself as a
	    // serializable extra.
	    Intent intent = new Intent("com.valvatro.neo.ImageWebView");
	    intent.putExtra("TEMP_IMAGE_FILE", tempFile);
	    startActivityForResult(intent, 123);
	}

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Deletes whatever temp copy the last image launch made, for any request code; after a video
	// launch tempFile may be null or an older copy.
	if (tempFile != null) {
	    tempFile.delete();
	}
    }

    /**
     * Dispatches messages by their what code: IMAGE_LOADED updates the large preview,
     * LOADING_IMAGE updates or ends the progress dialog.
     */
    class HTTPHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    switch (msg.what) {
		// The IMAGE_TYPE string picks one of three states: still loading, image bytes to decode,
		// or a non-image that gets an icon.
		case IMAGE_LOADED : {
		    byte[] data = (byte[]) msg.getData().get(
			    HTTPHandler.IMAGE_DATA);
		    String isImage = msg.getData().getString(
			    HTTPHandler.IMAGE_TYPE);
		    // Loading only turns on the title-bar spinner; the two other states turn it off.
		    if (isImage.equals(HTTPHandler.IMAGE_LOADING)) {

			GalleryView.this.setProgressBarIndeterminateVisibility(true);
			Toast.makeText(getBaseContext(),
				"Displaying file please wait...", Toast.LENGTH_SHORT).show();
		    }
		    else if (isImage.equals(HTTPHandler.IS_IMAGE)) {
			// Decoding is guarded for both Exception and Error, so a failure such as running out
			// of memory on a large bitmap falls back to the generic image icon instead of ending
			// the activity.
			GalleryView.this.setProgressBarIndeterminateVisibility(false);
			try {
			    imageView.setImageBitmap(BitmapFactory
				    .decodeByteArray(data, 0, data.length));
			} catch (Exception e) {
			    Toast.makeText(getBaseContext(),
				    "Unable to preview file.", Toast.LENGTH_SHORT).show();
			    imageView
				    .setImageResource(R.drawable.images);
			    e.printStackTrace();
			}catch(Error er){
			    Toast.makeText(getBaseContext(),
				    "Unable to preview file.", Toast.LENGTH_SHORT).show();
			    imageView
				    .setImageResource(R.drawable.images);
			    er.printStackTrace();
			}
		    }
		    else if (isImage.equals(HTTPHandler.IS_NOT_IMAGE)) {
			GalleryView.this.setProgressBarIndeterminateVisibility(false);
			// The icon is chosen for the entry at runId, the current selection, not for whatever
			// file sent the message.
			FileMetaDataVO fileMetaDataVO = encryptedFiles
				.get(runId);

			// The ".lck" test is case-sensitive and comes first; the other suffixes are compared
			// on the lowercased path, and a path ending in "/" gets the folder icon.
			if (fileMetaDataVO.getFilePath().endsWith(".lck"))
			    imageView.setImageResource(R.drawable.iconlock);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".3gp"))
			    imageView.setImageResource(R.drawable.videos);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".3gpp"))
			    imageView.setImageResource(R.drawable.videos);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".mp4"))
			    imageView.setImageResource(R.drawable.videos);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".wmv"))
			    imageView.setImageResource(R.drawable.videos);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".avi"))
			    imageView.setImageResource(R.drawable.videos);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".mpg"))
			    imageView.setImageResource(R.drawable.videos);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".mp3"))
			    imageView.setImageResource(R.drawable.audio);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".midi"))
			    imageView.setImageResource(R.drawable.audio);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".mid"))
			    imageView.setImageResource(R.drawable.audio);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".amr"))
			    imageView.setImageResource(R.drawable.audio);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".aac"))
			    imageView.setImageResource(R.drawable.audio);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".m4a"))
			    imageView.setImageResource(R.drawable.audio);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".txt"))
			    imageView.setImageResource(R.drawable.text);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".jpg"))
			    imageView.setImageResource(R.drawable.images);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".jpeg"))
			    imageView.setImageResource(R.drawable.images);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".png"))
			    imageView.setImageResource(R.drawable.images);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".gif"))
			    imageView.setImageResource(R.drawable.images);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".bmp"))
			    imageView.setImageResource(R.drawable.images);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith("/"))
			    imageView.setImageResource(R.drawable.folder);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".zip"))
			    imageView.setImageResource(R.drawable.archive);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".gzip"))
			    imageView.setImageResource(R.drawable.archive);
			else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".gz"))
			    imageView.setImageResource(R.drawable.archive);
			else
			    imageView.setImageResource(R.drawable.unknown);
		    }

		}

		    break;
		case LOADING_IMAGE : {
		    Bundle bundle = msg.getData();
		    int progressPercent = bundle
			    .getInt(HTTPHandler.PROGRESS_PERCENT);
		    // Both progress and failure arrive as this message; a present error string marks the
		    // last one.
		    progressDialog.setProgress(progressPercent);
		    // On an error the dialog is closed here too, since the background task's own dismiss
		    // may run before or after this message.
		    if (bundle.getString(HTTPHandler.PROGRESS_ERROR) != null) {
			Toast.makeText(getBaseContext(),
				bundle.getString(HTTPHandler.PROGRESS_ERROR),
				Toast.LENGTH_LONG).show();
			progressDialog.dismiss();
		    }
		}

		    break;
	    }

	}

	/**
	 * Message what codes, matched in the switch above.
	 */
	public static final int IMAGE_LOADED = 200;
	public static final int LOADING_IMAGE = 201;

	/**
	 * Bundle keys and IMAGE_TYPE values shared by the senders and this handler.
	 */
	public static final String IMAGE_DATA = "DATA";
	public static final String IMAGE_TYPE = "IMAGE_TYPE";
	public static final String IS_IMAGE = "IS_IMAGE";
	public static final String IS_NOT_IMAGE = "IS_NOT_IMAGE";
	public static final String IMAGE_LOADING = "IMAGE_LOADING";

	public static final String PROGRESS_PERCENT = "PROGRESS_PERCENT";
	public static final String PROGRESS_ERROR = "PROGRESS_ERROR";
    }

    /**
     * Builds the gallery cells from encryptedFiles, using a cached thumbnail where one exists and
     * otherwise an icon chosen by file extension.
     */
    public class ImageAdapter extends BaseAdapter {
	int imageBackground;

	public ImageAdapter(Context c) {
	    ctx = c;
	    // The styled attributes come from the activity's theme, not from ctx, so passing the
	    // application context to the constructor still reads the activity's gallery item
	    // background; 1 is used when the attribute is missing.
	    TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
	    imageBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 1);
	    a.recycle();
	}

	/**
	 * Reads the outer field on each call, so the count follows the list the activity currently
	 * holds.
	 */
	public int getCount() {
	    return encryptedFiles.size();
	}

	/**
	 * Items are identified only by position; callers use it to index encryptedFiles.
	 */
	public Object getItem(int position) {
	    return position;
	}

	public long getItemId(int position) {
	    return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    System.out.println(position);
	    ImageView i;
	    // Reuses a recycled cell when it is an ImageView, otherwise creates one from ctx.
	    if (convertView != null && convertView instanceof ImageView) {
		i = (ImageView) convertView;
	    }
	    else {
		i = new ImageView(ctx);
	    }

	    FileMetaDataVO fileMetaDataVO = encryptedFiles.get(position);
	    // The thumbnail is looked up in the cache by its stored path; null means no cached image
	    // and the extension decides the icon.
	    Bitmap bmp = Utils.getImageCache(fileMetaDataVO.getThumbImagePath());
	    if (bmp != null) {
		i.setImageBitmap(bmp);
		// The large preview is also set to each cell as it is built; getView runs during layout
		// after onCreate has assigned imageView, and the selection listener later replaces the
		// preview with the selected cell.
		imageView.setImageBitmap(bmp);
	    }
	    else if (fileMetaDataVO.getFilePath().endsWith(".lck")){
			i.setImageResource(R.drawable.iconlock);
			imageView.setImageResource(R.drawable.iconlock);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".3gp")){
			i.setImageResource(R.drawable.videos);
			imageView.setImageResource(R.drawable.videos);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".3gpp")){
			i.setImageResource(R.drawable.videos);
			imageView.setImageResource(R.drawable.videos);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".mp4")){
			i.setImageResource(R.drawable.videos);
			imageView.setImageResource(R.drawable.videos);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".wmv")){
			i.setImageResource(R.drawable.videos);
			imageView.setImageResource(R.drawable.videos);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".avi")){
			i.setImageResource(R.drawable.videos);
			imageView.setImageResource(R.drawable.videos);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".mpg")){
			i.setImageResource(R.drawable.videos);
			imageView.setImageResource(R.drawable.videos);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".mp3")){
			i.setImageResource(R.drawable.audio);
			imageView.setImageResource(R.drawable.audio);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".midi")){
			i.setImageResource(R.drawable.audio);
			imageView.setImageResource(R.drawable.audio);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".mid")){
			i.setImageResource(R.drawable.audio);
			imageView.setImageResource(R.drawable.audio);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".amr")){
			i.setImageResource(R.drawable.audio);
			imageView.setImageResource(R.drawable.audio);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".aac")){
			i.setImageResource(R.drawable.audio);
			imageView.setImageResource(R.drawable.audio);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".m4a")){
			i.setImageResource(R.drawable.audio);
			imageView.setImageResource(R.drawable.audio);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".txt")){
			i.setImageResource(R.drawable.text);
			imageView.setImageResource(R.drawable.text);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".jpg")){
			i.setImageResource(R.drawable.images);
			imageView.setImageResource(R.drawable.images);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".jpeg")){
			i.setImageResource(R.drawable.images);
			imageView.setImageResource(R.drawable.images);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".png")){
			i.setImageResource(R.drawable.images);
			imageView.setImageResource(R.drawable.images);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".gif")){
			i.setImageResource(R.drawable.images);
			imageView.setImageResource(R.drawable.images);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".bmp")){
			i.setImageResource(R.drawable.images);
			imageView.setImageResource(R.drawable.images);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith("/")){
			// For a folder path only the cell gets the icon and the large preview keeps its
			// previous image.
			i.setImageResource(R.drawable.folder);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".zip")){
			i.setImageResource(R.drawable.archive);
			imageView.setImageResource(R.drawable.archive);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".gzip")){
			i.setImageResource(R.drawable.archive);
			imageView.setImageResource(R.drawable.archive);
	    }
	    else if (fileMetaDataVO.getFilePath().toLowerCase().endsWith(".gz")){
			i.setImageResource(R.drawable.archive);
			imageView.setImageResource(R.drawable.archive);
	    }
	    else{
			i.setImageResource(R.drawable.unknown);
			imageView.setImageResource(R.drawable.unknown);
	    }

	    // Cell size depends on screen width in pixels: a 480-pixel-wide screen gives 150x150
	    // cells, a 720-pixel one gives 300x300.
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int width = displaymetrics.widthPixels;
	    i.setScaleType(ImageView.ScaleType.FIT_XY);
	    if (width <= 480)
		i.setLayoutParams(new Gallery.LayoutParams(150, 150));
	    else
		i.setLayoutParams(new Gallery.LayoutParams(300, 300));

	    // The preferred Gallery item background
	    i.setBackgroundResource(imageBackground);
	    return i;
	}

	/**
	 * Context used only to create new cell views.
	 */
	private Context ctx;

    }
}
