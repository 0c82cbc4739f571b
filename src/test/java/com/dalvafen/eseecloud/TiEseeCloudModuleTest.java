/*
 * Tests TiEseeCloudModule's local calls under Robolectric with native graphics: startup font
 * copying, QR creation, the barcode scanner screen, Wi-Fi name, storage paths, file helpers and
 * time zone offsets. Each test gets a fresh module after onAppCreate, and the default time zone is
 * restored afterwards because some tests change it. The barcode tests round-trip images: a bitmap
 * is fed to a BarCodeActivity launched by scanBarcode, and the ScanBarcode events it fires are
 * collected. map builds the HashMap arguments the module calls take and is shared with the other
 * test classes.
 */
package com.dalvafen.eseecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvafen.qr.BarCodeActivity;
import com.dalvafen.qr.EncodingUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.appcelerator.titanium.TiApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiEseeCloudModuleTest {
    /**
     * Captured when the test object is built, so restoreZone can undo any setDefault.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private TiApplication app;
    private TiEseeCloudModule module;

    @Before
    public void start() {
        app = (TiApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup();
        TiEseeCloudModule.onAppCreate(app);
        module = new TiEseeCloudModule();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its later value.
     */
    static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void startCopiesTheFontsOnce() throws Exception {
        File dir = app.getExternalFilesDir(null);
        // Each raw font must be copied byte for byte to name.font in the app's external files dir.
        for (String font : new String[] {"asc24", "hzk24"}) {
            try (InputStream raw = app.getResources().openRawResource(
                    app.getResources().getIdentifier(font, "raw", app.getPackageName()))) {
                assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(new File(dir, font + ".font").toPath()));
            }
        }
        // Deleting one copy and constructing another module must not recreate it, so building a
        // module does not copy again.
        new File(dir, "asc24.font").delete();
        new TiEseeCloudModule();
        assertFalse(new File(dir, "asc24.font").exists());
    }

    @Test
    public void createBarcodeFiresAPngFileOfTheQrCode() throws Exception {
        List<Map<?, ?>> events = new ArrayList<>();
        module.addEventListener("CreateBarcode", data -> events.add((Map<?, ?>) data));
        // createBarcode takes the text as the first element of an array.
        module.createBarcode(new Object[] {"hello QR"});
        assertEquals("QRCode", events.get(0).get("format"));
        try (InputStream png = new FileInputStream((String) events.get(0).get("file"))) {
            // Decoding the saved PNG through the scanner proves the file holds a readable QR code
            // of the text.
            assertEquals(Arrays.asList("hello QR"), scan(BitmapFactory.decodeStream(png)));
        }
    }

    /** Shows each frame to a new scanner screen; returns the texts that ScanBarcode fired. */
    private List<String> scan(Bitmap... frames) {
        // Registered before any frame so every fire is recorded.
        List<String> texts = scanned();
        for (Bitmap frame : frames) {
            // A new screen for each frame, since a successful scan finishes the screen.
            scanner("Scan it").onPreviewFrame(frame);
            // Idling the main looper lets results posted there fire before the next frame.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return texts;
    }

    private List<String> scanned() {
        List<String> texts = new ArrayList<>();
        module.addEventListener("ScanBarcode", data -> texts.add((String) ((Map<?, ?>) data).get("text")));
        return texts;
    }

    private BarCodeActivity scanner(String hint) {
        module.scanBarcode(map("barHint", hint, "barSize", 18));
        // scanBarcode starts the screen through the application; building it from the recorded
        // intent passes on what scanBarcode put in it.
        BarCodeActivity screen = Robolectric.buildActivity(BarCodeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Depth-first search for a shown TextView with exactly this text; a view that is neither a
     * TextView nor a ViewGroup fails the loop condition and gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString()) && view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void scanBarcodeShowsTheHintAndFiresTheDecodedText() {
        List<String> texts = scanned();
        BarCodeActivity screen = scanner("Point at the code");
        assertTrue(shows(screen.getWindow().getDecorView(), "Point at the code"));
        screen.onPreviewFrame(EncodingUtil.createQRCodeImage("device CAM1000"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("device CAM1000"), texts);
        // A decoded frame also finishes the screen.
        assertTrue(screen.isFinishing());
    }

    /**
     * Draws the code 300 by 100; pixel i is column i % width and row i / width, so with width 300,
     * pixel 301 is x 1, y 1.
     */
    private static Bitmap barcode(String text, BarcodeFormat format) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, 100);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Test
    public void theScannerTakesOnlyQrAndCode128() throws Exception {
        Bitmap blank = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // Only the CODE_128 frame fires: the EAN-13 code and the blank frame give no ScanBarcode
        // event.
        assertEquals(Arrays.asList("CODE-128"), scan(barcode("5901234123457", BarcodeFormat.EAN_13), blank,
                barcode("CODE-128", BarcodeFormat.CODE_128)));
    }

    @Test
    public void getSsidIsTheConnectedNameOrNotFoundWithWifiOff() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A shadow WifiInfo lets the test choose the connected network name.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("HomeNet", module.getSSID(new Object[0]));
        wifi.setWifiEnabled(false);
        // With Wi-Fi off the module reports NOT FOUND even though the connection info is still
        // set.
        assertEquals("NOT FOUND", module.getSSID(new Object[0]));
    }

    @Test
    public void pathsAreTheAppsExternalFilesDirAndTheStorageRoot() {
        File dir = new File(module.getExternalFilesDir());
        assertEquals(app.getExternalFilesDir(null), dir);
        assertTrue(dir.isDirectory());
        // The SD card path is the external storage root as a string.
        assertEquals(Environment.getExternalStorageDirectory().toString(), module.getSDCarePath());
    }

    @Test
    public void fileHelpersReportWhatTheyDid() throws Exception {
        // made does not exist yet, so the first mkdir has to create it.
        String dir = Files.createTempDirectory("files").toString() + "/made";
        String file = dir + "/a.txt";
        String moved = dir + "/b.txt";
        assertTrue(module.mkdir(map("dir", dir)));
        // The second mkdir fails because the dir exists; the nested one fails because mkdir
        // creates no missing parents.
        assertFalse(module.mkdir(map("dir", dir)));
        assertFalse(module.mkdir(map("dir", dir + "/no/parent")));
        assertTrue(module.createNewFile(map("fileName", file)));
        // createNewFile reports false for an existing file.
        assertFalse(module.createNewFile(map("fileName", file)));
        assertTrue(module.scanFile(map("fileScan", file)));
        assertTrue(module.moveFile(map("fileName", file, "moveName", moved)));
        // scanFile reports false once the path no longer exists.
        assertFalse(module.scanFile(map("fileScan", file)));
        assertTrue(module.scanFile(map("fileScan", moved)));
        // Moving again fails because the source is gone.
        assertFalse(module.moveFile(map("fileName", file, "moveName", moved)));
    }

    @Test
    public void timeZoneCallsGiveTheOffsetsInSeconds() {
        TimeZone sydney = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone.setDefault(sydney);
        // Sydney's standard offset of 10 hours is 36000 seconds whatever the date.
        assertEquals(36000, module.getTimeZoneOffset());
        // Adds 3600 only when Sydney is in daylight time at the moment the test runs.
        assertEquals(36000 + (sydney.inDaylightTime(new Date()) ? 3600 : 0), module.getTimeZoneAndDstOffset());
        assertEquals(0, module.getDstOffset(1700000000));
    }
}
