/*
 * Exercises the picture grid and the offer row with real bitmap decoding. Answers with images
 * become an ImageAdapter grid that shows the app logo until each download lands in CacheStore. The
 * offer row shows its fields and starts BuyingActivity with every offer key. PNGs are built on the
 * fly into the base class's file map, and its latch holds downloads back to expose the waiting
 * state.
 */
package cm.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import needle.Needle;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap encode, decode, compare and read pixels for real, which the
 * colour and sameAs checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesAndOffersTest extends ChatTestBase {

    /**
     * Builds a solid-colour PNG; 70×100 matches the grid's 0.70 aspect and 100×100 does not.
     */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap logo(ChatActivity activity) {
        // Decoded anew each time, so comparisons use sameAs rather than identity.
        return BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo);
    }

    private static Bitmap shown(ImageView view) {
        // Assumes the cell's drawable is a BitmapDrawable, for the logo and for downloads alike.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void picturesInAnAnswerShowTheLogoUntilDownloaded() throws Exception {
        ChatActivity activity = open();
        String poster = server.url("/poster.png").toString();
        files.put("/poster.png", png(70, 100, Color.BLUE));
        // A latch of 1 holds the download until the logo has been checked.
        filesReady = new CountDownLatch(1);
        replies.add(reply("{\"text\": \"Mirá\", \"jsonMessage\": {\"images\": [{\"url\": \"" + poster + "\", \"name\": \"Póster\"}, "
                + "{\"url\": \"" + poster + "\", \"name\": \"Trailer\", \"youtube\": \"abc\"}]}}"));
        send(activity, "relatos");
        waitForAnswers();

        View row = lastRow(activity);
        assertEquals("Mirá", ((TextView) row.findViewById(R.id.text)).getText().toString());
        GridView grid = (GridView) row.findViewById(R.id.grid);
        ImageAdapter images = (ImageAdapter) grid.getAdapter();
        assertEquals(Arrays.asList("Póster", "Trailer"), Arrays.asList(images.getName(0), images.getName(1)));
        // The first image has no youtube key, so its id is null.
        assertEquals(Arrays.asList(null, "abc"), Arrays.asList(images.getYoutubeVideoID(0), images.getYoutubeVideoID(1)));
        ImageView posterView = (ImageView) images.getView(0, null, grid);
        Bitmap logo = logo(activity);
        assertTrue(shown(posterView).sameAs(logo));

        // Releasing the latch lets the download finish, after which the shown bitmap matches the
        // one cached under that URL.
        filesReady.countDown();
        waitFor(() -> !shown(posterView).sameAs(logo));
        assertTrue(shown(posterView).sameAs(CacheStore.getInstance().getCacheFile(poster)));
    }

    @Test
    public void onlyPicturesOfTheGridsAspectAreShownAndKeptAndVideosGetThePlayMark() throws Exception {
        ChatActivity activity = open();
        // Each test uses its own paths, so none relies on pictures another test put in the
        // process-wide CacheStore.
        String poster = server.url("/kept.png").toString();
        String wide = server.url("/wide.png").toString();
        String broken = server.url("/broken.png").toString();
        String trailer = server.url("/trailer.png").toString();
        files.put("/kept.png", png(70, 100, Color.BLUE));
        files.put("/wide.png", png(100, 100, Color.BLUE));
        files.put("/broken.png", "no es una imagen".getBytes());
        files.put("/trailer.png", png(70, 100, Color.GREEN));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from the download thread, so a crash on bad data fails the
        // test instead of passing unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        GridView grid = new GridView(activity);
        // Cells are 70 px wide with aspect 0.70, and the one-thread pool runs the four downloads
        // in the order added.
        ImageAdapter images = new ImageAdapter(activity, activity, Needle.onBackgroundThread().withThreadPoolSize(1), 70, 0.70f);
        images.add(poster, "Póster");
        images.add(wide, "Ancha");
        images.add(broken, "Rota");
        images.add(trailer, "Trailer", "abc");
        ImageView posterView = (ImageView) images.getView(0, null, grid);
        ImageView wideView = (ImageView) images.getView(1, null, grid);
        ImageView brokenView = (ImageView) images.getView(2, null, grid);
        ImageView trailerView = (ImageView) images.getView(3, null, grid);
        Bitmap logo = logo(activity);

        // The downloads run one after another, so the trailer comes last.
        waitFor(() -> !shown(trailerView).sameAs(logo));
        // The kept cell shows the very object stored in the cache.
        assertSame(CacheStore.getInstance().getCacheFile(poster), shown(posterView));
        // 100×100 fails the aspect check, so the logo stays and nothing is cached.
        assertTrue(shown(wideView).sameAs(logo));
        assertNull(CacheStore.getInstance().getCacheFile(wide));
        // Data that is no picture leaves the logo, and no thread dies of it.
        assertTrue(shown(brokenView).sameAs(logo));
        assertEquals(Arrays.asList(), crashes);
        // Restores the previous handler so other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The play mark is drawn in the middle; the cache keeps the picture without it.
        assertEquals(Color.WHITE, shown(trailerView).getPixel(35, 50));
        assertEquals(Color.GREEN, shown(trailerView).getPixel(1, 1));
        assertEquals(Color.GREEN, CacheStore.getInstance().getCacheFile(trailer).getPixel(35, 50));

        // Shown again, a kept picture comes from the cache at once, with no download.
        int requests = server.getRequestCount();
        assertSame(CacheStore.getInstance().getCacheFile(poster), shown((ImageView) images.getView(0, null, grid)));
        // The video cell gets its mark again, drawn over the cached picture, which has none.
        assertEquals(Color.WHITE, shown((ImageView) images.getView(3, null, grid)).getPixel(35, 50));
        Thread.sleep(200);
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void aViewHandedBackForAnotherPictureShowsThatPictureOnly() throws Exception {
        ChatActivity activity = open();
        String kept = server.url("/handed-kept.png").toString();
        String fresh = server.url("/handed-fresh.png").toString();
        // Saved straight into CacheStore, so this URL is never downloaded.
        Bitmap keptBitmap = Bitmap.createBitmap(70, 100, Bitmap.Config.ARGB_8888);
        CacheStore.getInstance().saveCacheFile(kept, keptBitmap);
        files.put("/handed-fresh.png", png(70, 100, Color.GREEN));
        // Holds the fresh download so the view can be handed back before it ends.
        filesReady = new CountDownLatch(1);
        GridView grid = new GridView(activity);
        ImageAdapter images = new ImageAdapter(activity, activity, Needle.onBackgroundThread().withThreadPoolSize(1), 70, 0.70f);
        images.add(kept, "Guardada");
        images.add(fresh, "Nueva");
        ImageView view = (ImageView) images.getView(0, null, grid);

        // Handed back for a picture not kept yet, the view starts its download; handed back to the
        // kept one before that ends, it keeps showing the kept one.
        images.getView(1, view, grid);
        images.getView(0, view, grid);
        filesReady.countDown();
        // Waiting for the fresh picture to be cached shows its download finished, yet the reused
        // view still shows the kept picture.
        waitFor(() -> CacheStore.getInstance().getCacheFile(fresh) != null);
        assertNotNull(CacheStore.getInstance().getCacheFile(fresh));
        assertSame(keptBitmap, shown(view));
    }

    @Test
    public void theOfferRowOpensTheBuyingScreenWithTheOffer() throws Exception {
        ChatActivity activity = open();
        // buyFromOffer presses the row's button, and the row is rebuilt here to read its fields.
        Intent intent = buyFromOffer(activity);
        View row = lastRow(activity);
        assertEquals("Relatos salvajes", ((TextView) row.findViewById(R.id.movie)).getText().toString());
        assertEquals("Cine Palermo", ((TextView) row.findViewById(R.id.complex)).getText().toString());
        assertEquals("17/12/2026", ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("18:30", ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertEquals(BuyingActivity.class.getName(), intent.getComponent().getClassName());
        // Each offer key arrives as a string extra of the same name.
        assertEquals("Relatos salvajes", intent.getStringExtra("movie"));
        assertEquals("Cine Palermo", intent.getStringExtra("complex"));
        assertEquals("17/12/2026", intent.getStringExtra("date"));
        assertEquals("18:30", intent.getStringExtra("time"));
        assertEquals("http://localhost:8765/poster.png", intent.getStringExtra("image"));
        assertEquals("http://localhost:8765/comprar", intent.getStringExtra("url"));
        assertEquals("Me equivoqué;Es caro;Seguir comprando", intent.getStringExtra("cancel_options"));
    }
}
