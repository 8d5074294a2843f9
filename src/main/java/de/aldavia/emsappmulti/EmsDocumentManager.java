/*
 * Fetches conference documents into a cache directory and opens them with a suitable viewer.
 * downloadFileAndShow builds the download URL, maps it to a cache file named from the URL's MD5
 * hash plus the document's extension, and opens an existing file at once. Otherwise an AsyncTask
 * downloads the file behind a cancellable progress dialog and opens it on success. openFile picks
 * the viewer by MIME type: the zoomable ImageActivity for images, PDFActivity for PDFs when
 * EmsConfig's preference says so, and a system ACTION_VIEW otherwise.
 */
package de.aldavia.emsappmulti;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.FlushedInputStream;

import de.aldavia.emsappmulti.media.TouchImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.sf.andpdf.pdfviewer.PdfViewerActivity;

public class EmsDocumentManager {
	
	
	private static EmsDocumentManager emsDocumentManager;

	public EmsDocumentManager() {
	}
	
	/**
	 * Returns everything after the last '.' of the last path segment, or that whole segment if it
	 * has no dot. For example "docs/a.pdf" gives "pdf", "v1.2/notes" gives "notes", and null gives "".
	 */
	public String getFileExtensionFromUrl(String url) {
		String extension = "";
		if ( url != null )
			extension = url.substring(Math.max(url.lastIndexOf('.'), url.lastIndexOf('/')) + 1);
		return extension;
	}

	/**
	 * Naming by the MD5 of the full URL gives the same file different cache entries under
	 * different sections. The extension comes from pathToFile, so the cache file ends in, for
	 * example, ".pdf", which openFile needs for its MIME lookup.
	 */
	public String getLocalFileName(String url, String pathToFile) {
		String extension = getFileExtensionFromUrl(pathToFile);

		Md5FileNameGenerator generator = new Md5FileNameGenerator();
		String localCacheFile = generator.generate(url);

		localCacheFile = localCacheFile + "." + extension;

		return localCacheFile;
	}

	/**
	 * The two-argument form treats pathToFile as a complete URL; the three-argument form treats it
	 * as a name inside a section.
	 */
	public void downloadFileAndShow(final Context context, final String pathToFile) {
		downloadFileAndShow(context, pathToFile, null, true);
	}

	public void downloadFileAndShow(final Context context, final String pathToFile, final String section) {
		downloadFileAndShow(context, pathToFile, section, false );
	}
	
	public void downloadFileAndShow(final Context context, final String pathToFile, final String section, boolean absoluteLink ) {

		// cache-file ermitteln ...
		File cachedir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache dir is used.
		if ( cachedir == null)
			cachedir = context.getCacheDir();
		
		EmsConfig emsConfig = EmsConfig.getInstance();
		// Built even for absolute links, where it is then discarded; Uri.encode escapes the
		// section and the name as query values.
		String sectionLink = emsConfig.getBaseUrl() + "/download.php?section=" + Uri.encode(section) + "&name=" + Uri.encode(pathToFile);

		
		String url = absoluteLink ? pathToFile : sectionLink; 
		String localCacheFile = getLocalFileName(url, pathToFile);

		final String localFile = cachedir.getAbsolutePath() + "/"
				+ localCacheFile;

		File local = new File(localFile);
		// A cached file is opened as is, with no network request and no check for a newer version.
		if (local.exists()) {
			Log.i("EmsDocumentManager", pathToFile + " exists");

			openFile(context, local);

		} else {

			Log.i("EmsDocumentManager", pathToFile + " .. downloading from " + url);

			final String fileUrl = url;

			// The execute argument is not read; the task uses the captured fileUrl and localFile.
			AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
				private ProgressDialog progressDialog;
				Exception thrownException = null;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(context);

					progressDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage(context
							.getString(R.string.loading));
					progressDialog.setCancelable(true);
					// cancel(true) interrupts the worker and stops the read loop through
					// isCancelled; onCancelled then runs instead of onPostExecute.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
					progressDialog.show();

				}

				@Override
				protected String doInBackground(String... arg0) {

					BufferedInputStream is = null;
					BufferedOutputStream ous = null;
					try {
						// The output file is created before connecting, so a failed connection
						// leaves an empty file, which onPostExecute deletes.
						ous = new BufferedOutputStream(
								new FileOutputStream(localFile));
						URL url = new URL(fileUrl);
						URLConnection conn = url.openConnection();
						// Connect and read timeouts are 2 s each.
						conn.setConnectTimeout(2000);
						conn.setReadTimeout(2000);
						conn.connect();

						int len = conn.getContentLength();
						Log.d("download", "url: " + url);
						Log.d("download", "length: " + len);

						// Read even when the length is unknown (-1): a failed request only throws
						// here, as getContentLength hides its error.
						publishProgress(0);

						byte[] buffer = new byte[1024];
						int length;
						int total = 0;
						is = new BufferedInputStream(conn.getInputStream());
						while (!isCancelled() && (length = is.read(buffer)) > 0) {
							ous.write(buffer, 0, length);
							total += length;
							// Percent of the announced length: 512 bytes read of 2048 gives 512 *
							// (100.0 / 2048) = 25.
							int progress = (int) (total * (100.0 / len));
							publishProgress(progress);
						}

					} catch (Exception e) {
						Log.e("download", "error:" + e.getLocalizedMessage(), e);

						thrownException = e;
					} finally {
						// is is still null when the connection failed, and the empty catch
						// absorbs that.
						try {
							is.close();
						} catch (Exception e) {
						}
						try {
							ous.close();
						} catch (Exception e) {
						}
					}
					// The result is always null; onPostExecute learns the outcome from
					// thrownException.
					return null;
				}

				@Override
				protected void onProgressUpdate(Integer... values) {

					try {
						progressDialog.setProgress(values[0]);
					} catch (Exception e) {
						// Seems to happen, when onProgressUpdate is called
						// after dialog
						// has been closed.
					}

				}

				@Override
				protected void onCancelled() {
					// A cancelled download is not opened, and its partial file is not kept as cached.
					new File(localFile).delete();
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (progressDialog != null)
						progressDialog.dismiss();

					File local = new File(localFile);

					// On failure the partial file is deleted so it is not later taken as cached,
					// and the exception message is shown as a toast.
					if (thrownException != null) {
						if (local.exists())
							local.delete();
						Toast.makeText(context,
								thrownException.getLocalizedMessage(),
								Toast.LENGTH_LONG).show();

					} else {
						openFile(context, local);
					}
				}

			};

			asyncTask.execute(url);
		}

	}

	/**
	 * Uses the same 2 s timeouts as the download task; the caller must close the returned stream.
	 */
	public InputStream getStreamFromNetwork(URL url) throws IOException {

		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(2000);
		conn.setReadTimeout(2000);
		InputStream inputStream = conn.getInputStream();
		InputStream result = new FlushedInputStream(new BufferedInputStream(
				inputStream));
		return result;

	}

	/**
	 * The extension of the file URI is the one getLocalFileName appended; a type unknown to
	 * MimeTypeMap becomes "unknown".
	 */
	public void openFile(Context context, File local) {
		Uri localUri = Uri.fromFile(local);
		String extension = getFileExtensionFromUrl(localUri.toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);
		
		if ( mimeType == null )
			mimeType = "unknown";

		EmsConfig emsConfig = EmsConfig.getInstance();

		try {
			// Makes the file readable by all apps, so an external viewer can open it through the
			// file URI.
			local.setReadable(true, false);

			Intent intent;
			
			// Any "image/..." type goes to ImageActivity, which takes the absolute path in the
			// "filename" extra.
			if ( mimeType.startsWith("image")) {
				intent = new Intent(context, ImageActivity.class);
				intent.putExtra("filename", local.getAbsolutePath() );
				
			} else {
				// Matches types such as "application/pdf". The extra key is the one the andpdf
				// viewer reads for the file name.
				if (mimeType.endsWith("pdf") && emsConfig.useInternalPDFViewer()) {
					intent = new Intent(context,
							PDFActivity.class);
					intent.putExtra("net.sf.andpdf.extra.PDFFILENAME",
							local.getAbsolutePath());
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
	
					Log.d("EmsDocumentManager", localUri + " mimeType:"
							+ mimeType);
	
					intent.setDataAndType(localUri, mimeType);
				}
			}
			context.startActivity(intent);

		} catch (ActivityNotFoundException e) {
			Log.e("EmsDocumentManager", e.getLocalizedMessage());
			if (!mimeType.endsWith("pdf")) {
				Toast.makeText(
						context,
						context.getString(R.string.error_no_program_found_to_view_the_file),
						Toast.LENGTH_SHORT).show();
			} else {
				// No external PDF viewer: fall back to the internal one next time
				Toast.makeText(context,
						context.getString(R.string.error_no_pdfview),
						Toast.LENGTH_SHORT).show();
				emsConfig.setUseInternalPDFViewer(true);
			}

		} catch (Exception e) {
			Log.e("EmsDocumentManager", "File:" + local, e);
		}
	}
	
	public static EmsDocumentManager getInstance() {
		if ( emsDocumentManager == null ) {
			emsDocumentManager = new EmsDocumentManager();
		}
		return emsDocumentManager;
	}
	
    
    /**
     * Decodes the whole file into one bitmap at full size and shows it in a TouchImageView that
     * allows up to 4x zoom.
     */
    public static class ImageActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            Intent intent = getIntent();
            String filename = intent.getStringExtra("filename");
            
            TouchImageView imageView = new TouchImageView(this);
            
            Bitmap bm = BitmapFactory.decodeFile(filename);
            imageView.setImageBitmap( bm );
            imageView.setMaxZoom(4);
            
            setContentView(imageView);
            
        }
    }

    /**
     * Plugs the app's drawables, layouts and view IDs into the andpdf viewer, which starts from
     * the file path in the extra set by openFile.
     */
    public static class PDFActivity extends PdfViewerActivity  {

		@Override
		public int getPreviousPageImageResource() {
			return R.drawable.left_arrow;
		}

		@Override
		public int getNextPageImageResource() {
			return R.drawable.right_arrow;
		}

		@Override
		public int getZoomInImageResource() {
			return R.drawable.zoom_in;
		}

		@Override
		public int getZoomOutImageResource() {
			return R.drawable.zoom_out;
		}

		@Override
		public int getPdfPasswordLayoutResource() {
			return R.layout.pdf_file_password;
		}

		@Override
		public int getPdfPageNumberResource() {
			return R.layout.dialog_pagenumber;
		}

		@Override
		public int getPdfPasswordEditField() {
			return R.id.etPassword;
		}

		@Override
		public int getPdfPasswordOkButton() {
			return R.id.btOK;
		}

		@Override
		public int getPdfPasswordExitButton() {
			return R.id.btExit;
		}

		@Override
		public int getPdfPageNumberEditField() {
			return R.id.pagenum_edit;
		}
        
    }
}
