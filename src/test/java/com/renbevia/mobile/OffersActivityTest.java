/*
 * Each test starts OffersActivity with Robolectric after startPortal has set the JVM proxy
 * properties, so every URL the app opens reaches loopback servers that the test owns. One shared
 * handler logs each request into requests and answers from offerList, bookingStatus and the image
 * bytes. Tests change offerList or bookingStatus before starting the activity to steer the
 * replies. The app's background results are awaited with waitFor. stopPortal shuts the servers and
 * clears the proxy properties.
 */
package com.renbevia.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// The Offers screen against a small portal of the test's own, reached through the JVM's proxy settings as in use:
// plain HTTP for the images, HTTPS through the proxy's CONNECT tunnel for the portal's commands
@RunWith(RobolectricTestRunner.class)
public class OffersActivityTest {
    /**
     * No server listens on this host; requests for it arrive only because the proxy properties
     * send them to loopback.
     */
    private static final String PORTAL = "http://topup-service.example";
    private static final String SECURE_PORTAL = "https://topup-service.example";
    /**
     * The handler returns these bytes for any path ending in .png, and the image test compares the
     * saved file with them byte for byte.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOQizoBAAHaAUGizqgqAAAAAElFTkSuQmCC");
    /**
     * Server threads add entries while the test thread calls contains, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer portal;
    private HttpsServer securePortal;
    private ServerSocket tunnel;
    /**
     * Read by the handler on every non-image GET, so a change affects only requests made after it.
     * Price 19 and MinQty 5 here drive the totals that the booking tests expect.
     */
    private String offerList = "[{\"Id\":7,\"ItemName\":\"Data 1GB\",\"ItemDescription\":\"28 days\",\"ItemUrl\":\"\","
            + "\"ItemImage\":\"~/OfferImages/d.png\",\"Price\":\"19\",\"MinQty\":\"5\",\"IsActive\":true}]";
    /**
     * Applies to POST replies only; every GET answers 200.
     */
    private int bookingStatus = 200;

    @Before
    public void startPortal() throws Exception {
        // Marks external storage as mounted so that the image download can create its folder and
        // write the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HttpHandler handler = ex -> {
            boolean post = ex.getRequestMethod().equals("POST");
            // Through the tunnel the HTTPS request URI is only a path, so the Host header is
            // prefixed to make the logged entry absolute like the proxied HTTP ones.
            String secure = ex instanceof HttpsExchange ? "https://" + ex.getRequestHeaders().getFirst("Host") : "";
            // An entry is method, space, URI, space, body; a GET has an empty body, which is why
            // the expected GET entries end in a space.
            requests.add(ex.getRequestMethod() + " " + secure + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            byte[] reply = ex.getRequestURI().getPath().endsWith(".png") ? PNG : (post ? "Order 1 booked" : offerList).getBytes(UTF_8);
            // For an empty offerList the length is -1, which HttpServer takes as no body; 0 would
            // start a chunked reply instead.
            ex.sendResponseHeaders(post ? bookingStatus : 200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        };
        // Port 0 lets the system pick free ports, which are read back below for the proxy
        // properties.
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        // This plain server is itself the HTTP proxy: proxied requests carry absolute URIs, and it
        // handles them as ordinary requests.
        portal = HttpServer.create(loopback, 0);
        portal.createContext("/", handler);
        portal.start();
        // The app never reaches this server directly, only through the CONNECT tunnel below.
        securePortal = HttpsServer.create(loopback, 0);
        securePortal.setHttpsConfigurator(new HttpsConfigurator(portalTls()));
        securePortal.createContext("/", handler);
        securePortal.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // accept blocks, so the tunnel loop gets its own thread; closing the socket in stopPortal
        // ends it.
        new Thread(this::carryTunnels).start();
        // These properties are JVM-wide, so every HttpURLConnection opened afterwards, the app's
        // included, goes through these loopback ports.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + portal.getAddress().getPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + tunnel.getLocalPort());
    }

    @After
    public void stopPortal() throws IOException {
        portal.stop(0);
        securePortal.stop(0);
        tunnel.close();
        // System properties outlive the test, so they are cleared here; otherwise later code would
        // still aim at closed ports.
        for (String setting : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(setting);
        }
    }

    // The portal host's key, made by the build in the key store that the tests' JVM trusts
    private static SSLContext portalTls() throws Exception {
        // The key store's path and password come from system properties, so the JVM must be
        // started with both set; a missing password property throws a NullPointerException here.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults; only the server's own
        // key is needed.
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    // The proxy's side of HTTPS: answers CONNECT, then carries the bytes both ways between the app and the TLS portal
    private void carryTunnels() {
        // When stopPortal closes the socket, accept throws, and the catch below returns, which
        // ends the loop.
        while (!tunnel.isClosed()) {
            try {
                Socket app = tunnel.accept();
                InputStream in = app.getInputStream();
                // Skips the CONNECT request and its headers byte by byte until CR LF CR LF. seen
                // counts how much of that ending has matched and falls back to 1 on a stray CR, so
                // the final \r\n\r\n takes it to 4. End of stream also stops the loop.
                for (int c, seen = 0; seen < 4 && (c = in.read()) >= 0; ) {
                    seen = c == "\r\n\r\n".charAt(seen) ? seen + 1 : (c == '\r' ? 1 : 0);
                }
                // After this reply, the app starts TLS on the same socket, and the HTTPS server
                // answers it through the two pumps below.
                app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                Socket tls = new Socket(InetAddress.getLoopbackAddress(), securePortal.getAddress().getPort());
                // Each call pumps one direction on its own thread.
                carry(app, tls);
                carry(tls, app);
            } catch (IOException closed) {
                return;
            }
        }
    }

    /**
     * Copies until end of stream and then closes both sockets. Closing them also ends the opposite
     * pump with an IOException, which is ignored.
     */
    private static void carry(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException closed) {
                // either side has gone
            }
        }).start();
    }

    @Test
    public void listsTheOffersOfThePortal() throws Exception {
        OffersActivity activity = Robolectric.setupActivity(OffersActivity.class);
        View row = firstRow(activity);
        assertEquals("DK Offers", text(activity.getWindow().getDecorView(), R.id.txtHeader));
        // The request came over HTTPS through the tunnel, carries an empty pin, and ends in a
        // space for its empty body.
        assertTrue(requests.contains("GET " + SECURE_PORTAL + "/ReCharge/APIAndroid.aspx?Mob=9000000000&pin=&Cmd=OFFERLIST&source=ANDROID "));
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvoffer)).getAdapter().getCount());
        assertEquals("Data 1GB", text(row, R.id.textname));
        assertEquals("28 days", text(row, R.id.textdisc));
        // The offer's price of 19 is shown with the Rs. prefix.
        assertEquals("Rs. 19", text(row, R.id.textprice));
    }

    @Test
    public void emptyOrUnreadableOfferListToasts() throws Exception {
        // An empty body makes the app show the no-data toast, while a body that is not JSON makes
        // it show the connection error toast. Both toasts appear only after the background load,
        // hence waitFor.
        offerList = "";
        Robolectric.setupActivity(OffersActivity.class);
        waitFor(() -> "No Data Available.".equals(ShadowToast.getTextOfLatestToast()));
        offerList = "<html>Server Error</html>";
        Robolectric.setupActivity(OffersActivity.class);
        waitFor(() -> "Error to connect server.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void imageIsFetchedAndKeptThenReadFromTheFolder() throws Exception {
        // a name of this test's own, so that no other test's download lands in the folder first
        offerList = offerList.replace("d.png", "kept.png");
        ListView list = Robolectric.setupActivity(OffersActivity.class).findViewById(R.id.lvoffer);
        // Rows exist only once the list has been laid out, so the wait is on child count before
        // getChildAt(0) is used.
        waitFor(() -> list.getChildCount() > 0);
        ImageView image = list.getChildAt(0).findViewById(R.id.imageitem);
        // The tag joins the host, /Recharge and the ItemImage path after its ~, so
        // ~/OfferImages/kept.png becomes .../Recharge/OfferImages/kept.png, with a lower-case c
        // unlike the command path.
        assertEquals(PORTAL + "/Recharge/OfferImages/kept.png", image.getTag());
        waitFor(() -> image.getDrawable() != null);
        assertTrue(requests.contains("GET " + PORTAL + "/Recharge/OfferImages/kept.png "));
        // The file takes the last segment of the URL as its name, in the folder the download task
        // writes to.
        assertArrayEquals(PNG, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "RenbeVia/DownloadImages/kept.png").toPath()));

        // The second screen finds kept.png already saved, so the row gets no tag, which the
        // download task would read as its URL, and shows the stored image at once.
        ImageView again = firstRow(Robolectric.setupActivity(OffersActivity.class)).findViewById(R.id.imageitem);
        assertNull(again.getTag());
        assertNotNull(again.getDrawable());
    }

    @Test
    public void rowImageOrButtonOpensTheDetailsThatBook() throws Exception {
        View row = firstRow(Robolectric.setupActivity(OffersActivity.class));
        // Both the details button and the row's image must open the same details dialog, so the
        // loop checks each in turn.
        for (int opener : new int[] {R.id.btnweb, R.id.imageitem}) {
            row.findViewById(opener).performClick();
            View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Data 1GB", text(details, R.id.textname22));
            assertEquals("28 days", text(details, R.id.textdisc22));
            assertEquals("Rs. 19", text(details, R.id.textprice22));
            // Book in the details dialog opens the booking dialog, whose header carries the item
            // name.
            details.findViewById(R.id.btnbook22).performClick();
            assertEquals("Data 1GB", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtHeaderitem));
        }
    }

    @Test
    public void bookingPostsTheOrderAndShowsTheReply() throws Exception {
        View booking = openBooking();
        assertEquals("Min Quantity : 5", text(booking, R.id.textqtymin));
        // Quantity starts at MinQty 5, so the total is 5 x 19 = 95.0; typing 6 recomputes it at
        // once to 6 x 19 = 114.0.
        assertEquals("5", text(booking, R.id.edtQty));
        assertEquals("Rs. 95.0", text(booking, R.id.txtTotalPrice));
        ((EditText) booking.findViewById(R.id.edtQty)).setText("6");
        assertEquals("Rs. 114.0", text(booking, R.id.txtTotalPrice));
        Dialog info = book(booking);
        assertEquals("Info", text(info.getWindow().getDecorView(), R.id.textViewtitle1));
        assertEquals("Order 1 booked", text(info.getWindow().getDecorView(), R.id.textViewmsg1));
        // The form carries the shown quantity and amount; the space in the item name is sent as +,
        // and pin is empty.
        assertTrue(requests.contains("POST " + SECURE_PORTAL + "/ReCharge/APIAndroid.aspx Mob=9000000000&pin=&Cmd=OFFERBOOK&ItemId=7"
                + "&ItemName=Data+1GB&Amount=114.0&Qty=6&source=ANDROID"));
        info.findViewById(R.id.BTN_OK1).performClick();
        assertFalse(info.isShowing());
    }

    @Test
    public void bookingRefusesAnEmptyOrTooSmallQuantity() throws Exception {
        for (String quantity : new String[] {"", "4"}) {
            View booking = openBooking();
            // The booking dialog is remembered so the checks below can show that no other dialog
            // replaced it.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) booking.findViewById(R.id.edtQty)).setText(quantity);
            booking.findViewById(R.id.btnBookOrder).performClick();
            assertEquals("Quantity must be grater or equal Minimum Quantity.", ShadowToast.getTextOfLatestToast());
            // A refused quantity leaves the same booking dialog latest and still showing, so no
            // reply dialog was opened.
            assertSame(dialog, ShadowDialog.getLatestDialog());
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void failedBookingShowsError() throws Exception {
        // With status 500, HttpURLConnection throws while reading the reply, and the app then puts
        // Error in the info dialog.
        bookingStatus = 500;
        Dialog info = book(openBooking());
        assertEquals("Error", text(info.getWindow().getDecorView(), R.id.textViewmsg1));
    }

    @Test
    public void backOpensHomeAndHomeMovesTheTaskBack() throws Exception {
        OffersActivity activity = Robolectric.setupActivity(OffersActivity.class);
        // Back must finish the screen with the slide animations and start HomeScreenActivity; that
        // activity is then built from the recorded intent to check its header.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_in_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        assertEquals("Home", text(home.getWindow().getDecorView(), R.id.txtHeader));

        activity = Robolectric.setupActivity(OffersActivity.class);
        // Home must also finish the screen and move the task to the back.
        activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    private View openBooking() throws Exception {
        firstRow(Robolectric.setupActivity(OffersActivity.class)).findViewById(R.id.btnbook).performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private Dialog book(View booking) throws Exception {
        booking.findViewById(R.id.btnBookOrder).performClick();
        // The reply dialog is recognised by its message view, because the booking dialog stays
        // latest until the reply reaches the main thread.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textViewmsg1) != null);
        return ShadowDialog.getLatestDialog();
    }

    private View firstRow(OffersActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.lvoffer);
        waitFor(() -> list.getAdapter() != null);
        // The row is built straight from the adapter with no convertView, so this works before the
        // list has laid out any children.
        return list.getAdapter().getView(0, null, list);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep plus 10 ms of main looper time, about 5
        // seconds. The sleep lets background threads progress, and idleFor runs the results they
        // posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checks once more, so a timeout fails the test instead of passing quietly.
        assertTrue(done.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
