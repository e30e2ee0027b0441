/*
 * Receives files shared from other apps and copies each into the app's graphics or video folder,
 * depending on its display name, under a name chosen by Utils.nextFilename. A single share is
 * copied through the callback form of Utils.fileCopy, which closes the task two seconds after it
 * reports back. A multiple share runs a background loop that copies the files one after another,
 * each on its own joined thread. Every path ends in finishAndRemoveTask after a short delay, so
 * the status message stays readable before the activity closes.
 */
package com.evdator.videoAssist;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class FilesActivity extends AppCompatActivity {
	private static final String TAG = "FilesActivity";
	private final static boolean VERBOSE = false;

	/**
	 * Keeps only the last path component, so "a/b/clip.mp4" becomes "clip.mp4" and the copy lands
	 * directly in the chosen folder; null passes through.
	 */
	private static String baseName(String name) {
		return name == null ? null : new File(name).getName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touches outside do not close the window; it closes only through finishAndRemoveTask.
		setFinishOnTouchOutside(false);

		setContentView(R.layout.activity_files);

		final TextView messageView = findViewById(R.id.files_message);

		// Get intent, action and MIME type
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType(); // video/mp4

		// The MIME type is only checked for null; the destination is chosen from the display name.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			try {
				ContentResolver contentResolver = getApplicationContext().getContentResolver();
				Cursor cursor = contentResolver.query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// getColumnIndex returns -1 when the provider has no DISPLAY_NAME column, and
					// that case closes the activity.
					int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (nameIndex != -1) {
						String displayName = baseName(cursor.getString(nameIndex));
						String filename = null;
						// Graphic types are tested before video ones; a name that matches neither
						// leaves filename null.
						if (Utils.isGraphicFile(displayName)) {
							filename = Utils.nextFilename(new Preferences(this).graphicsPath() + "/" + displayName);
						} else if (Utils.isVideoFile(displayName)) {
							filename = Utils.nextFilename(new Preferences(this).videoPath() + "/" + displayName);
						}
						if (filename == null) {
							messageView.setText(displayName + ", file not supported");
							messageView.postDelayed(new Runnable() {
								@Override
								public void run() {
									finishAndRemoveTask();
								}
							}, 1000);
						} else {
							messageView.setText(HtmlCompat.fromHtml("Copying <b>" + displayName + "</b> to <b>videoAssist</b>", HtmlCompat.FROM_HTML_MODE_COMPACT));
							File outFile = new File(filename);
							InputStream input = contentResolver.openInputStream(uri);
							FileOutputStream outStream = new FileOutputStream(outFile);
							// The ok flag is ignored: the task closes two seconds later whether or
							// not the copy succeeded.
							Utils.fileCopy(input, outStream, new Utils.Callback() {
								@Override
								public void response(boolean ok) {
									messageView.postDelayed(new Runnable() {
										@Override
										public void run() {
											finishAndRemoveTask();
										}
									}, 2000);
								}
							});
						}
					} else {
						finishAndRemoveTask();
					}
					cursor.close();
				} else {
					finishAndRemoveTask();
				}
			} catch (Exception e) {
				// Any failure here, such as a null URI or a provider error, ends the activity
				// without a message.
				finishAndRemoveTask();
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null) {
				// Copy the shared files one after another on a background thread
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						for (Uri uri : uris) {
							ContentResolver contentResolver = getApplicationContext().getContentResolver();
							Cursor cursor = contentResolver.query(uri, null, null, null, null);
							if (cursor != null && cursor.moveToFirst()) {
								int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
								if (nameIndex != -1) {
									final String displayName = baseName(cursor.getString(nameIndex));
									String filename = null;
									if (Utils.isGraphicFile(displayName)) {
										filename = Utils.nextFilename(new Preferences(getApplicationContext()).graphicsPath() + "/" + displayName);
									} else if (Utils.isVideoFile(displayName)) {
										filename = Utils.nextFilename(new Preferences(getApplicationContext()).videoPath() + "/" + displayName);
									}
									if (filename == null) {
										FilesActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												messageView.setText(displayName + ", file type not supported");
												messageView.postDelayed(new Runnable() {
													@Override
													public void run() {
														finishAndRemoveTask();
													}
												}, 2000);
											}
										});
										// The first unsupported file stops the loop; files before
										// it stay copied, files after it are not attempted.
										cursor.close();
										break;
									} else {
										try {
											File file = new File(filename);
											InputStream input = contentResolver.openInputStream(uri);
											FileOutputStream fos = new FileOutputStream(file);
											Runnable r = new Runnable() {
												@Override
												public void run() {
													FilesActivity.this.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															messageView.setText(HtmlCompat.fromHtml("Copying <b>" + displayName + "</b> to <b>videoAssist</b>", HtmlCompat.FROM_HTML_MODE_COMPACT));
														}
													});
													Utils.fileCopy(input, fos);
													try {
														// The pause keeps each "Copying" message on screen
														// before the next file replaces it.
														Thread.sleep(2000);
													} catch (InterruptedException e) {
														throw new RuntimeException(e);
													}

												}
											};
											Thread thr = new Thread(r);
											thr.start();
											// Joining makes the copies strictly sequential, one
											// file at a time.
											thr.join();
										} catch (Exception e) {
											// A failure on one file is dropped silently and the
											// loop goes on to the next URI.
											;
										}
									}
								}
								cursor.close();
							}
						}
						// Runs after the loop ends, including after a break, so the activity
						// always closes once the batch is done.
						messageView.postDelayed(new Runnable() {
							@Override
							public void run() {
								finishAndRemoveTask();
							}
						}, 2000);
					}
				};
				Thread thr = new Thread(runnable);
				thr.start();
			}
		}
	}
}
