/*
 * Shows a grid of pictures, each loaded from a URL. The adapter keeps four parallel lists: URL,
 * name, video id and geo locations, all read by the same position. getView reuses or builds an
 * ImageView sized from the column width and aspect ratio. It shows a bitmap from CacheStore when
 * one exists; otherwise it shows the logo and queues a download on the shared executor, and that
 * task's UI step fills the view only if the view's tag still names the same URL. Entries with a
 * video id get a play icon drawn over their centre.
 */
package cm.chatbot;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import needle.BackgroundThreadExecutor;
import needle.UiRelatedTask;

public class ImageAdapter extends ArrayAdapter<String> {

	BackgroundThreadExecutor threadPool;
	int columnWidth;
	float aspectRatio;
	/**
	 * The four lists always grow together, so index i in each describes the same entry; getCount
	 * and getItem read this list, not the base adapter's own storage.
	 */
	private List<String> imagesURLs = new ArrayList<String>();
	private List<String> imagesNames = new ArrayList<String>();
	private List<String> youtubeVideoIDs = new ArrayList<String>();
	/**
	 * An entry may be null, because the shorter add overloads pass null for the missing fields.
	 */
	private List<List<String>> geoLocations = new ArrayList<List<String>>();
	private Context context;
	private Activity activity;

	public ImageAdapter(Context theContext, Activity activity, BackgroundThreadExecutor threadPool,
						int columnWidth, float aspectRatio) {
		super(theContext, android.R.layout.simple_list_item_1);
		context = theContext;
		this.activity = activity;
		this.threadPool = threadPool;
		this.columnWidth = columnWidth;
		this.aspectRatio = aspectRatio;
	}

	/**
	 * Appends to every list in one step to keep them aligned, and also stores the URL in the
	 * ArrayAdapter itself.
	 */
	public void add(String URL, String name, String youtubeVideoID, List<String> geoLocations) {
		imagesURLs.add(URL);
		imagesNames.add(name);
		youtubeVideoIDs.add(youtubeVideoID);
		this.geoLocations.add(geoLocations);
		super.add(URL);
	}

	public void add(String URL, String name, String youtubeVideoID) {
		add(URL, name, youtubeVideoID, null);
	}

	public void add(String URL, String name) {
		add(URL, name, null);
	}

	public int getCount() {
		return imagesURLs.size();
	}

	public String getItem(int position) {
		return imagesURLs.get(position);
	}

	public String getName(int position) {
		return imagesNames.get(position);
	}

	public String getYoutubeVideoID(int position) {
		return youtubeVideoIDs.get(position);
	}

	public List<String> getGeoLocations(int position) {
		return geoLocations.get(position);
	}

	/**
	 * Converts density-independent pixels to device pixels and truncates the result; for example,
	 * 10 dp at density 2.0 gives 20.
	 */
	private int pixelsFromDPs(int dps) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
	}

    /**
     * Returns a new bitmap with bitmap1's size and config and bitmap2 drawn centred on it; the
     * inputs are left unchanged. For example, a 200x100 base with a 40x40 icon gives offsets (80,
     * 30), and an icon larger than the base gets negative offsets and is cropped.
     */
    public static Bitmap overlayBitmapToCenter(Bitmap bitmap1, Bitmap bitmap2) {

        int bitmap1Width = bitmap1.getWidth();
        int bitmap1Height = bitmap1.getHeight();
        int bitmap2Width = bitmap2.getWidth();
        int bitmap2Height = bitmap2.getHeight();

        float marginLeft = (float) (bitmap1Width*0.5 - bitmap2Width*0.5);
        float marginTop = (float) (bitmap1Height*0.5 - bitmap2Height*0.5);

        Bitmap overlayBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.getConfig());
        Canvas canvas = new Canvas(overlayBitmap);
        canvas.drawBitmap(bitmap1, new Matrix(), null);
        canvas.drawBitmap(bitmap2, marginLeft, marginTop, null);

        return overlayBitmap;
    }

    /**
     * Wraps the bitmap with the context's resources so that the screen density is applied; the
     * returned drawable is the BitmapDrawable.
     */
    private BitmapDrawable bitmapToDrawable(Bitmap bitmap) {
        LevelListDrawable llDrawable = new LevelListDrawable();
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        llDrawable.addLevel(1, 1, drawable);
        llDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        llDrawable.setLevel(1);
        return drawable;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = null;
		Bitmap cachedBitmap = CacheStore.getInstance().getCacheFile(getItem(position));
		final boolean finalIsVideo = getYoutubeVideoID(position) != null;
		final Bitmap playBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.play2);

		// Size and column width are set up only for a newly created view. The download starts each
		// time a view is bound to a picture that is not cached; the tag names the picture it shows.
		if (convertView == null) {
			imageView = new ImageView(context);
			((GridView) parent).setColumnWidth(columnWidth);
			// For example, columnWidth 300 and aspectRatio 1.5 give a row height of 200.
			int rowHeight = Math.round(columnWidth / aspectRatio);

			imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, rowHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding(0, 0, 0, 0);
		} else {
			imageView = (ImageView) convertView;
		}
		final ImageView finalImageView = imageView;
        final String finalSource = getItem(position);

		// The tag still holds the previous binding here; when it already equals this URL, a
		// download was started for it before, so none is queued again.
		if (cachedBitmap == null && !finalSource.equals(imageView.getTag())) {
			threadPool.execute(new UiRelatedTask<BitmapDrawable>() {

				// The raw bitmap is kept so the UI step can check its shape, overlay the play icon
				// and cache it without the icon.
				private Bitmap mBitmap;

				@Override
				protected BitmapDrawable doWork() {
					Log.d(TAG, "doInBackground " + finalSource);
					try {
						InputStream is = new URL(finalSource).openStream();
						mBitmap = BitmapFactory.decodeStream(is);
						is.close();
						// Data that is not an image decodes to null and leaves the logo.
                        return mBitmap == null ? null : bitmapToDrawable(mBitmap);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void thenDoUiRelatedWork(BitmapDrawable drawable) {
					Log.d(TAG, "onPostExecute drawable " + drawable);
					if (drawable != null) {
						// For example, 640x480 gives 1.333; against an aspectRatio of 1.5 the gap
						// of 0.167 fails, so the logo stays and nothing is cached.
						float currentAspect = (mBitmap.getWidth() / ((float) mBitmap.getHeight()));
						if (Math.abs(currentAspect - aspectRatio) < 0.1) {
							// A view bound meanwhile to another picture keeps it.
							if (finalSource.equals(finalImageView.getTag())) {
								if (finalIsVideo) {
                                    Bitmap withPlay = overlayBitmapToCenter(mBitmap, playBitmap);
                                    finalImageView.setImageDrawable(bitmapToDrawable(withPlay));
								} else {
                                    finalImageView.setImageDrawable(drawable);
                                }
								finalImageView.setScaleType(ImageView.ScaleType.FIT_XY);
							}
							// Caching happens even when the view was rebound, so a later getView
							// for this URL finds the bitmap.
							CacheStore.getInstance().saveCacheFile(finalSource, mBitmap);
						}
					}
				}
			});
        }
		// Set only after the check above, so that check sees the old binding; the background task
		// compares against this new value.
		imageView.setTag(finalSource);

		if (cachedBitmap == null){
            imageView.setImageResource(R.drawable.logo);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else {
            if (finalIsVideo) {
                // The overlay is a new bitmap each time, so the cached copy never carries the play
                // icon.
                cachedBitmap = overlayBitmapToCenter(cachedBitmap, playBitmap);
            }
            imageView.setImageDrawable(bitmapToDrawable(cachedBitmap));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		return imageView;
	}
}
