/*
 * The fields hold three kinds of state: what to show (URL, drawables, roundness), where to report
 * a picture (type, position, adapter), and guards against stale fetches (loadNumber, loadingUrl,
 * instanceID and loadID, isBeingRecycled). loadImage copies the URL and row details, downloads
 * through downloadBitmap on the AsyncTask thread pool, and hands the result to showLoaded on the
 * UI thread. showLoaded applies the guards, shows the bitmap through roundBitmap when the view is
 * rounded, and hands the unrounded bitmap to the adapter.
 */
package com.welmero.faithjournal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * An ImageView that shows a picture fetched from a URL, a presigned S3 link. loadImage() fetches
 * it off the UI thread and shows it when it arrives, cut to a circle when the view is rounded (the
 * author photos). A view in a list row also hands each loaded picture back to its adapter, which
 * keeps it for when the row scrolls back into view.
 *
 * Every call that puts another picture in the view (initialize, setImageExternallyWithBitmap,
 * useErrorDrawable) drops a fetch still running, and a fetch whose URL was replaced meanwhile is
 * not shown, so a recycled row never shows the picture of the row it held before.
 */
public class RemoteImageView extends ImageView {

	private static final String TAG = "RemoteImageView";
	/**
	 * In milliseconds: 15 s to connect and 30 s for each read, not for the whole download.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Kept so that the five-argument initialize can pass the layout's attributes on.
	 */
	private AttributeSet attributeSet = null;
	/**
	 * Never null: initialize and setImageUrl turn null into an empty URL, which loadImage treats
	 * as no picture.
	 */
	private String imageUrl = "";
	private Drawable progressDrawable = null;
	private Drawable errorDrawable = null;
	/**
	 * 0 means no no-image picture; every use checks for 0 first.
	 */
	private int noImageResource = 0;
	// Rounded views show a circle sizeDp across, or as wide as the picture's shorter side when
	// sizeDp is 0.
	private boolean rounded = false;
	private float sizeDp = 0f;

	// Where a loaded picture is handed back: "journal" goes to adapter.updateBitmaps and "author"
	// to adapter.updateAuthorBitmaps, both with the row's position.
	private String type = "";
	/**
	 * -1 until setPosition is called; handed to the adapter unchanged.
	 */
	private int position = -1;
	private DefaultArrayAdapter adapter = null;

	// The entry the row shows now, and the one the last fetch was started for.
	private String instanceID = null;
	private String loadID = null;
	private boolean isBeingRecycled = false;

	// Raised by every fetch and by every call that replaces the picture; a fetch is shown only if
	// the number is still the one it started with.
	private int loadNumber = 0;
	/**
	 * The URL of the fetch in flight, or null; used only to skip a repeated loadImage for the same
	 * URL.
	 */
	private String loadingUrl = null;

	/**
	 * Inflated from a layout. The attributes are kept for getAttributeSet().
	 */
	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attributeSet = attrs;
	}

	public RemoteImageView(Context context, String imageUrl, boolean autoLoad) {
		this(context, imageUrl, autoLoad, false, 0f);
	}

	public RemoteImageView(Context context, String imageUrl, boolean autoLoad, boolean rounded) {
		this(context, imageUrl, autoLoad, rounded, 0f);
	}

	/**
	 * autoLoad starts the fetch at once. A rounded view shows a circle sizeDp across.
	 */
	public RemoteImageView(Context context, String imageUrl, boolean autoLoad, boolean rounded, float sizeDp) {
		super(context);
		// Starts with no attributes and no drawables; with autoLoad the fetch starts before the
		// view is attached.
		initialize(context, imageUrl, null, null, autoLoad, null, rounded, sizeDp);
	}

	/**
	 * Points the view at imageUrl and keeps its roundness and size. progressDrawable, when given,
	 * is shown while a fetch runs, and errorDrawable when one fails.
	 */
	public void initialize(Context context, String imageUrl, Drawable progressDrawable, Drawable errorDrawable, boolean autoLoad) {
		// Passes on the current rounded and sizeDp, so a reused row keeps its shape while the URL
		// and drawables change.
		initialize(context, imageUrl, progressDrawable, errorDrawable, autoLoad, attributeSet, rounded, sizeDp);
	}

	/**
	 * As the five-argument form, and sets whether the view is rounded. A rounded view is as wide as
	 * the picture's shorter side.
	 */
	public void initialize(Context context, String imageUrl, Drawable progressDrawable, Drawable errorDrawable, boolean autoLoad, AttributeSet attrs, boolean rounded) {
		// sizeDp 0 makes roundBitmap use the picture's shorter side.
		initialize(context, imageUrl, progressDrawable, errorDrawable, autoLoad, attrs, rounded, 0f);
	}

	/**
	 * As the seven-argument form, with the circle sizeDp across.
	 */
	public void initialize(Context context, String imageUrl, Drawable progressDrawable, Drawable errorDrawable, boolean autoLoad, AttributeSet attrs, boolean rounded, float sizeDp) {
		// Runs before anything changes, so a fetch started for the old URL is already stale when
		// it finishes.
		cancelLoad();
		this.attributeSet = attrs;
		this.imageUrl = imageUrl == null ? "" : imageUrl;
		this.progressDrawable = progressDrawable;
		this.errorDrawable = errorDrawable;
		this.rounded = rounded;
		this.sizeDp = sizeDp;
		if (autoLoad) {
			// cancelLoad has cleared loadingUrl, so this fetches again even when the URL is
			// unchanged.
			loadImage();
		}
	}

	public AttributeSet getAttributeSet() {
		return attributeSet;
	}

	/**
	 * Never null: "" when no URL is set.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		// Does not cancel a running fetch; showLoaded drops its result because the URL no longer
		// matches, unless the URL is set back before the fetch finishes.
		this.imageUrl = imageUrl == null ? "" : imageUrl;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setAdapter(DefaultArrayAdapter adapter) {
		this.adapter = adapter;
	}

	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}

	/**
	 * showLoaded drops a fetch when both IDs are set and differ; a null in either turns that check
	 * off.
	 */
	public void setLoadID(String loadID) {
		this.loadID = loadID;
	}

	/**
	 * While true, fetches that finish are not shown.
	 */
	public void setIsBeingRecycled(boolean isBeingRecycled) {
		this.isBeingRecycled = isBeingRecycled;
	}

	/**
	 * The picture for a view with no URL, also shown while a fetch runs and when one fails with no
	 * error drawable set. An empty view shows it at once.
	 */
	public void setNoImageDrawable(int resId) {
		noImageResource = resId;
		// Only fills an empty view, so a picture already shown is not replaced; with resId 0
		// nothing changes.
		if (getDrawable() == null && resId != 0) {
			setImageResource(resId);
		}
	}

	public void setErrorDrawable(Drawable errorDrawable) {
		this.errorDrawable = errorDrawable;
	}

	/**
	 * Shows a picture the app already holds, as it is, and drops any fetch still running.
	 */
	public void setImageExternallyWithBitmap(Bitmap bitmap) {
		setImageExternallyWithBitmap(bitmap, false);
	}

	/**
	 * Shows a picture the app already holds, cut to a circle when round is true, and drops any
	 * fetch still running.
	 */
	public void setImageExternallyWithBitmap(Bitmap bitmap, boolean round) {
		cancelLoad();
		if (bitmap != null) {
			// A null bitmap still cancels the fetch but leaves whatever the view already shows.
			setImageBitmap(round ? roundBitmap(bitmap) : bitmap);
		}
	}

	/**
	 * Shows a picture just picked on the phone instead of the remote one: the bitmap (rounded if
	 * the view is), or the drawable when there is no bitmap. The drawable also becomes the error
	 * drawable. Any fetch still running is dropped.
	 */
	public void useErrorDrawable(Drawable drawable, Bitmap bitmap) {
		cancelLoad();
		// Kept as the error drawable, so a later fetch that fails shows the picked picture instead
		// of the no-image picture.
		errorDrawable = drawable;
		if (bitmap != null) {
			setImageBitmap(rounded ? roundBitmap(bitmap) : bitmap);
		} else if (drawable != null) {
			setImageDrawable(drawable);
		}
	}

	/**
	 * Fetches the picture at the image URL on a background thread and shows it on the UI thread.
	 * With no URL the no-image drawable is shown. A second call for the URL already being fetched
	 * does nothing.
	 */
	public void loadImage() {
		// Returns without touching loadNumber, but a fetch still running for an earlier URL is
		// dropped anyway in showLoaded, since its URL no longer matches.
		if (imageUrl.length() == 0) {
			if (noImageResource != 0) {
				setImageResource(noImageResource);
			}
			return;
		}
		// For example, with URL A loading, another loadImage for A returns here; for B, loadNumber
		// goes from 1 to 2 and A's result is ignored.
		if (imageUrl.equals(loadingUrl)) {
			return;
		}

		// Each fetch keeps its own number; any later fetch or cancelLoad makes the two unequal.
		final int thisLoad = ++loadNumber;
		final String url = imageUrl;
		// The row the fetch was started for; a later setPosition or setAdapter belongs to another.
		final String loadType = type;
		final int loadPosition = position;
		final DefaultArrayAdapter loadAdapter = adapter;
		loadingUrl = url;

		// A placeholder for the wait: the progress drawable first, otherwise the no-image picture.
		if (progressDrawable != null) {
			setImageDrawable(progressDrawable);
		} else if (noImageResource != 0) {
			setImageResource(noImageResource);
		}

		// The thread pool lets pictures load beside the app's own tasks instead of queueing behind
		// them on the serial executor.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// Runs off the UI thread and uses only the captured URL, never the view's fields.
				return downloadBitmap(url);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// onPostExecute runs on the UI thread, where the view may be changed.
				showLoaded(thisLoad, url, bitmap, loadType, loadPosition, loadAdapter);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void cancelLoad() {
		// Raising the number makes every fetch in flight stale; clearing loadingUrl lets loadImage
		// start the same URL again.
		loadNumber++;
		loadingUrl = null;
	}

	private void showLoaded(int thisLoad, String url, Bitmap bitmap, String loadType, int loadPosition, DefaultArrayAdapter loadAdapter) {
		// A stale fetch leaves loadingUrl alone, because it now belongs to the newer fetch.
		if (thisLoad != loadNumber) {
			return;
		}
		// Cleared before the other checks, so a dropped result does not block a later loadImage of
		// the same URL.
		loadingUrl = null;
		// Dropped when the row is being recycled, the URL has changed since the start, or the row
		// now shows another entry than the one the fetch was for.
		if (isBeingRecycled || !url.equals(imageUrl)
				|| (instanceID != null && loadID != null && !instanceID.equals(loadID))) {
			return;
		}

		// A failed download falls back to the error drawable, then to the no-image picture; with
		// neither set, the placeholder from loadImage stays.
		if (bitmap == null) {
			if (errorDrawable != null) {
				setImageDrawable(errorDrawable);
			} else if (noImageResource != 0) {
				setImageResource(noImageResource);
			}
			return;
		}

		// Rounding makes a new bitmap, so the view and the adapter hold different copies.
		setImageBitmap(rounded ? roundBitmap(bitmap) : bitmap);

		// The adapter keeps the picture as fetched; rows round it again when they reuse it.
		if (loadAdapter != null) {
			// Any other type, including the empty default, hands nothing back.
			if ("journal".equals(loadType)) {
				loadAdapter.updateBitmaps(loadPosition, bitmap);
			} else if ("author".equals(loadType)) {
				loadAdapter.updateAuthorBitmaps(loadPosition, bitmap);
			}
		}
	}

	/**
	 * The decoded picture, or null when the answer is not 200, the connection fails, the bytes are
	 * not a picture or there is not enough memory left to decode it.
	 */
	private static Bitmap downloadBitmap(String imageUrl) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(imageUrl).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.i(TAG, "No picture, HTTP " + responseCode);
				return null;
			}

			// The whole body is buffered before decoding, so peak memory is the raw bytes plus the
			// decoded bitmap.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}

			// Checked just before decoding, the step that needs the large allocation; the check is
			// against the fixed reserve, not this picture's size.
			if (!MemoryHelper.isEnoughMemoryLeft()) {
				Log.i(TAG, "Not enough memory left to decode the picture");
				return null;
			}
			byte[] data = bytes.toByteArray();
			// decodeByteArray returns null for bytes that are not an image, and the caller treats
			// that as a failure.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			Log.i(TAG, "Picture fetch failed: " + e);
			return null;
		} catch (OutOfMemoryError e) {
			Log.i(TAG, "Out of memory decoding the picture");
			return null;
		} finally {
			// Runs on every path, including the early returns.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A square copy of the picture, centre-cropped and scaled to sizeDp (or to its shorter side
	 * when sizeDp is 0), with everything outside the inscribed circle transparent.
	 */
	private Bitmap roundBitmap(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int shorterSide = Math.min(width, height);
		// dp to pixels, rounded to the nearest: 48 dp at density 2.0 gives 96.5, cut to 96 px.
		int side = sizeDp > 0 ? (int) (sizeDp * getResources().getDisplayMetrics().density + 0.5f) : shorterSide;
		// A zero-size source or target gets the source back unrounded.
		if (side <= 0 || shorterSide <= 0) {
			return source;
		}

		// The shorter side is scaled to fill the square: a 200 x 100 picture into 96 px gives a
		// scale of 0.96 and a 192 x 96 image.
		float scale = side / (float) shorterSide;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// Centres the scaled picture: the 192-wide example moves by (96 - 192) / 2 = -48, cropping
		// equal strips from both sides.
		matrix.postTranslate((side - width * scale) / 2f, (side - height * scale) / 2f);
		// CLAMP repeats the edge pixels, but after centring the circle lies wholly within the
		// picture.
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(shader);
		// ARGB_8888 keeps an alpha channel, so the pixels outside the circle stay transparent.
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		new Canvas(output).drawCircle(side / 2f, side / 2f, side / 2f, paint);
		return output;
	}
}
