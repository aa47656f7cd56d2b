/*
 * Tests the FastImageView manager and the FastImageLoader progress registry against a local HTTP
 * server that serves one random-pixel PNG for every path. serve starts the server on a free
 * loopback port before each test, and stop shuts it down and tears Glide down afterwards, so no
 * cache or listener carries into the next test. show creates a view through UIManagerModule and
 * sets its source as JavaScript would. The tests then wait with Js.await for load, progress and
 * error events.
 */
package com.elsaren.elsaren.fastimage;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.FutureTarget;
import com.elsaren.elsaren.Js;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FastImageTest {
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws IOException {
        // The image is built once per test and sent for every path, so every URL returns the same
        // bytes.
        byte[] image = png(120, 120);
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // The declared length matches the body, so the client knows the total, which the
            // progress events then report.
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writing 4096-byte pieces with a flush after each gives the client several reads,
                // so more than one progress event can fire.
                for (int i = 0; i < image.length; i += 4096) {
                    out.write(image, i, Math.min(4096, image.length - i));
                    out.flush();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
        // Glide.tearDown drops the Glide singleton so that caches and registered components do not
        // carry over between tests.
        Glide.tearDown();
    }

    private ImageView show(Js js, int tag, String json) {
        FastImageViewManager manager = (FastImageViewManager) js.module(UIManagerModule.class).getViewManager("FastImageView");
        ImageView view = (ImageView) js.module(UIManagerModule.class).createView(tag, "FastImageView");
        // A 100x100 layout gives the load a target size.
        view.layout(0, 0, 100, 100);
        manager.setSource(view, Js.map(json));
        return view;
    }

    @Test
    public void aSourceIsShownWithProgressThenLoad() {
        Js js = new Js();
        // The path contains non-ASCII text and a space, so the URL has to survive encoding on its
        // way to the server, which serves the image for any path.
        ImageView view = show(js, 3, "{\"uri\": \"" + base + "/img/사진 1.png\"}");
        assertTrue(Js.await(() -> js.event("onFastImageLoad") != null, 15000));
        assertNotNull(view.getDrawable());
        ReadableMap progress = js.event("onFastImageProgress");
        // The last progress event must report the whole body, with loaded equal to total.
        assertEquals(progress.getInt("total"), progress.getInt("loaded"));
        assertTrue(js.count("onFastImageProgress") > 1);
        int lastProgress = -1, load = -1;
        // The scan holds the event list's lock so that no event is added partway through it.
        synchronized (js.events) {
            for (int i = 0; i < js.events.size(); i++) {
                if (js.events.get(i)[0].equals("onFastImageProgress")) lastProgress = i;
                if (js.events.get(i)[0].equals("onFastImageLoad")) load = i;
            }
        }
        // Every progress event must come before the load event.
        assertTrue(lastProgress < load);
    }

    @Test
    public void cacheOnlyFailsUntilTheUrlWasLoaded() {
        Js js = new Js();
        // cacheOnly on a URL that was never fetched must give an error and no load.
        show(js, 4, "{\"uri\": \"" + base + "/b.png\", \"cache\": \"cacheOnly\"}");
        assertTrue(Js.await(() -> js.event("onFastImageError") != null, 15000));
        assertNull(js.event("onFastImageLoad"));

        show(js, 5, "{\"uri\": \"" + base + "/b.png\"}");
        assertTrue(Js.await(() -> js.count("onFastImageLoad") == 1, 15000));
        // Clearing memory forces the next cacheOnly request to read from disk, which proves the
        // earlier normal load stored the image there.
        Glide.get(js.activity).clearMemory();
        ImageView cached = show(js, 6, "{\"uri\": \"" + base + "/b.png\", \"cache\": \"cacheOnly\"}");
        assertTrue(Js.await(() -> js.count("onFastImageLoad") == 2, 15000));
        assertNotNull(cached.getDrawable());
        // The single error is still the one from the first cacheOnly attempt.
        assertEquals(1, js.count("onFastImageError"));
    }

    @Test
    public void theRegistryDispatchesByGranularityAndDropsACompletedListener() {
        Js js = new Js();
        List<long[]> seen = Collections.synchronizedList(new ArrayList<>());
        String url = base + "/c.png";
        // A granularity of 30 percent limits how many progress calls this listener gets during one
        // download.
        FastImageLoader.registerListener(url, new ProgressListener() {
            @Override public void onProgress(String u, long loaded, long total) { seen.add(new long[]{loaded, total}); }
            @Override public float getGranularityPercentage() { return 30f; }
        });
        download(js, url);
        // Buckets of 30 %: the first chunk, one event per bucket reached, and the last chunk.
        assertTrue(seen.size() >= 2 && seen.size() <= 5);
        long[] last = seen.get(seen.size() - 1);
        assertEquals(last[1], last[0]);
        int before = seen.size();
        // A second download of the same URL adds no calls, so the registry dropped the listener
        // once its download completed.
        download(js, url);
        assertEquals(before, seen.size());
    }

    /**
     * Loads the URL straight through Glide with both disk and memory caching off, so each call
     * really hits the server. It waits up to 15 seconds for the load to finish.
     */
    private static void download(Js js, String url) {
        FutureTarget<android.graphics.drawable.Drawable> file = Glide.with(js.activity).load(new GlideUrl(url))
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).submit(50, 50);
        assertTrue(Js.await(file::isDone, 15000));
    }

    /** A PNG of random pixels, so that it downloads in many chunks. */
    static byte[] png(int width, int height) throws IOException {
        // A fixed seed gives the same image on every run. Random pixels keep deflate from
        // shrinking the data much, so the body spans many 4096-byte writes.
        Random random = new Random(7);
        // Each row is one filter-type byte, left at 0, followed by width*4 RGBA bytes. For 120x120
        // that is 120 * 481 = 57720 bytes.
        byte[] raw = new byte[height * (1 + width * 4)];
        for (int y = 0; y < height; y++) {
            int row = y * (1 + width * 4);
            for (int i = 1; i <= width * 4; i++) raw[row + i] = (byte) random.nextInt(256);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        // After width and height, IHDR gives bit depth 8 and colour type 6 (RGBA), then
        // compression, filter and interlace methods of 0. This matches the 4-byte pixels above.
        h.write(new byte[]{8, 6, 0, 0, 0});
        chunk(data, "IHDR", ihdr.toByteArray());
        chunk(data, "IDAT", idat.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk: the body length, the type, the body, then a CRC-32 over the type and
     * body but not the length.
     */
    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        out.writeInt(body.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        // The CRC is an unsigned 32-bit value held in a long, and the cast keeps its low 32 bits
        // for writeInt.
        out.writeInt((int) crc.getValue());
    }
}
