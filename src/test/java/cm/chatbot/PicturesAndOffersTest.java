package cm.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesAndOffersTest extends ChatTestBase {

    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void picturesShowTheLogoUntilDownloadedThenComeFromTheCache() throws Exception {
        ChatActivity activity = open();
        String poster = server.url("/poster.png").toString();
        String wide = server.url("/wide.png").toString();
        String trailer = server.url("/trailer.png").toString();
        files.put("/poster.png", png(70, 100, Color.BLUE));
        files.put("/wide.png", png(100, 100, Color.BLUE));
        files.put("/trailer.png", png(70, 100, Color.GREEN));
        replies.add(reply("{\"text\": \"Mirá\", \"jsonMessage\": {\"images\": [{\"url\": \"" + poster + "\", \"name\": \"Póster\"}, "
                + "{\"url\": \"" + wide + "\", \"name\": \"Ancha\"}, {\"url\": \"" + trailer + "\", \"name\": \"Trailer\", \"youtube\": \"abc\"}]}}"));
        send(activity, "relatos");
        waitForAnswers();

        View row = lastRow(activity);
        assertEquals("Mirá", ((TextView) row.findViewById(R.id.text)).getText().toString());
        GridView grid = (GridView) row.findViewById(R.id.grid);
        ImageAdapter images = (ImageAdapter) grid.getAdapter();
        assertEquals(3, images.getCount());
        assertEquals("abc", images.getYoutubeVideoID(2));
        ImageView posterView = (ImageView) images.getView(0, null, grid);
        ImageView wideView = (ImageView) images.getView(1, null, grid);
        ImageView trailerView = (ImageView) images.getView(2, null, grid);
        assertEquals(R.drawable.logo, shadowOf(posterView.getDrawable()).getCreatedFromResId());

        // The downloads run one after another, so the trailer comes last.
        waitFor(() -> CacheStore.getInstance().getCacheFile(trailer) != null);
        assertSame(CacheStore.getInstance().getCacheFile(poster), shown(posterView));
        // A picture whose aspect is not the grid's keeps the logo and is not kept.
        assertEquals(R.drawable.logo, shadowOf(wideView.getDrawable()).getCreatedFromResId());
        assertNull(CacheStore.getInstance().getCacheFile(wide));
        // A video gets the play mark in its middle; the cache keeps the picture without it.
        Bitmap trailerShown = shown(trailerView);
        assertNotSame(CacheStore.getInstance().getCacheFile(trailer), trailerShown);
        assertEquals(Color.WHITE, trailerShown.getPixel(35, 50));
        assertEquals(Color.GREEN, trailerShown.getPixel(1, 1));

        // Shown again, a kept picture comes from the cache at once, with no download.
        int requests = server.getRequestCount();
        assertSame(CacheStore.getInstance().getCacheFile(poster), shown((ImageView) images.getView(0, null, grid)));
        assertEquals(Color.WHITE, shown((ImageView) images.getView(2, null, grid)).getPixel(35, 50));
        Thread.sleep(200);
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void theOfferRowOpensTheBuyingScreenWithTheOffer() throws Exception {
        ChatActivity activity = open();
        Intent intent = buyFromOffer(activity);
        View row = lastRow(activity);
        assertEquals("Relatos salvajes", ((TextView) row.findViewById(R.id.movie)).getText().toString());
        assertEquals("Cine Palermo", ((TextView) row.findViewById(R.id.complex)).getText().toString());
        assertEquals("17/12/2026", ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("18:30", ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertEquals(BuyingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Relatos salvajes", intent.getStringExtra("movie"));
        assertEquals("Cine Palermo", intent.getStringExtra("complex"));
        assertEquals("17/12/2026", intent.getStringExtra("date"));
        assertEquals("18:30", intent.getStringExtra("time"));
        assertEquals("http://localhost:8765/poster.png", intent.getStringExtra("image"));
        assertEquals("http://localhost:8765/comprar", intent.getStringExtra("url"));
        assertEquals("Me equivoqué;Es caro;Seguir comprando", intent.getStringExtra("cancel_options"));
    }
}
