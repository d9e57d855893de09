/*
 * Each test gets a fresh HTTP server on a free port and a loader with its pause undone and caches
 * emptied, so request counts start at zero and nothing comes from an earlier test. The handler
 * runs on the server's threads, waits on gate and then answers; the helpers read back what a view
 * shows and idle the main looper, where results are posted.
 */
package com.fentenex.imageload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Set-up shared by the tests: storage mounted as on a device, the loader initialised with empty
 * memory and disk caches, and an image server on 127.0.0.1 that answers a path ending in
 * "WxH.png" with a PNG of that size, anything else with 404, and counts the requests.
 */
public abstract class LoaderTestBase {
	/**
	 * Anchored to the end of the path, so /a/600x400.png yields 600 and 400 while /missing.png
	 * does not match.
	 */
	private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)\\.png$");

	protected Application app;
	protected LoadUtils loader;
	/**
	 * Counted before the gate and before the path is checked, so 404 answers count too.
	 */
	protected final AtomicInteger requests = new AtomicInteger();
	/** Requests wait here; a test closes it to hold a download while it runs. */
	protected volatile CountDownLatch gate = new CountDownLatch(0);
	private HttpServer server;

	@Before
	public void setUpLoader() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		LoadUtils.init(app);
		loader = LoadUtils.getInstance();
		// Undoes any pause an earlier test left on the loader from getInstance.
		loader.resume();
		loader.clearMemoryAll();
		CacheManager.clearDiscCache();
		// Port 0 lets the system pick a free port, which url() reads back from the server's
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			try {
				// The 10-second bound keeps a gate that is never opened from holding the handler
				// for good.
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			Matcher size = SIZE.matcher(exchange.getRequestURI().getPath());
			if (size.find()) {
				byte[] body = png(Integer.parseInt(size.group(1)),
						Integer.parseInt(size.group(2)));
				// Sending the exact length sets Content-Length, which HttpNetWork reads as the
				// progress total.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Opening the gate releases any handler still waiting so it does not sit out its 10
		// seconds.
		gate.countDown();
		server.stop(0);
	}

	protected String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** A url on 127.0.0.1 whose port nothing listens on. */
	protected static String refusedUrl(String path) throws IOException {
		// Binding to port 0 takes a free port; closing the socket leaves it with no listener, so a
		// connection to it is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port + path;
	}

	protected static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tests compare downloaded bytes and lengths with another call of the same size, which
		// relies on equal sizes encoding to equal bytes.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	protected File pngFile(String name, int width, int height) throws IOException {
		File file = new File(app.getCacheDir(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(png(width, height));
		}
		return file;
	}

	/** Runs the main looper, where results arrive, until the condition holds. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 passes of 10 ms, about 10 seconds; the condition is checked again after the
		// loop so a timeout fails with the message.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static Bitmap shown(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	protected static int shownResId(ImageView view) {
		// 0 when the view has no drawable, else the resource id the shadow recorded when the
		// drawable was created.
		return view.getDrawable() == null ? 0
				: shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	protected static String size(Bitmap bitmap) {
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/** Records what a LoadImageListener hears. */
	public static class Recorder implements LoadUtils.LoadImageListener {
		public int starts;
		public final List<Long> progress = new ArrayList<Long>();
		/**
		 * Boxed so null means onResult has not been called, which done relies on; false means a
		 * reported failure.
		 */
		public Boolean success;
		public Bitmap bitmap;

		@Override
		public void onStart(ImageView imageView, String url) {
			starts++;
		}

		@Override
		public void onResult(ImageView imageView, String url, boolean isSuccess, Bitmap bitmap) {
			this.success = isSuccess;
			this.bitmap = bitmap;
		}

		@Override
		public void onProcessChange(ImageView imageView, String url, long total, long current) {
			progress.add(current);
		}

		public boolean done() {
			return success != null;
		}
	}
}
