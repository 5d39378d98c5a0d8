/*
 * Checks Updater and UpdateActivity end to end under Robolectric. setUp starts a loopback
 * HttpServer whose handler answers version.json paths with the versionJson field and every other
 * path with the apk and apkStatus fields, so each test changes the server's answers by assigning
 * those fields. The shadow PackageManager reports the installed package at version_code 1 signed
 * by SIGNER, and signArchive sets the signer reported for the downloaded file's path. Updater's
 * singleton and base URL are static fields reset by reflection before each test, and every test
 * calls checkForUpdates before download or start.
 */
package cn.mellafen.qcqlr;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the update check, the download and the update screen against a local HTTP server on loopback
 * that stands in for the update server: it serves version.json at <base>/<package>/version.json and
 * the apk at <base>/app.apk.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private static final String PACKAGE = "cn.mellafen.qcqlr";
    private static final Signature SIGNER = new Signature("a1b2c3d4");

    private HttpServer server;
    private String base;
    private String versionJson;
    /**
     * The handler reads these fields on each request, so a test that reassigns them changes what
     * the next request returns.
     */
    private byte[] apk = "the new build".getBytes(UTF_8);
    private int apkStatus = HttpURLConnection.HTTP_OK;
    private Activity activity;
    private PackageManager pm;
    private File downloaded;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so no Updater instance carries over from an earlier test.
        ReflectionHelpers.setStaticField(Updater.class, "instance", null);
        // Port 0 lets the OS pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean json = exchange.getRequestURI().getPath().endsWith("/version.json");
            byte[] body = json ? versionJson.getBytes(UTF_8) : apk;
            int status = json ? HttpURLConnection.HTTP_OK : apkStatus;
            if (exchange.getRequestMethod().equals("HEAD")) {
                // A response length of -1 sends headers with no body, as a HEAD request requires;
                // the status is still apkStatus for non-json paths.
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/static/update/";
        ReflectionHelpers.setStaticField(Updater.class, "UPDATE_BASE_URL", base);
        // Built only after base is known because its url field embeds base; version 2 is newer
        // than the installed 1, and the md5 matches apk.
        versionJson = versionJson(PACKAGE, 2, md5(apk));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pm = activity.getPackageManager();
        // Takes Robolectric's PackageInfo for this package and reinstalls it with version 1 and
        // SIGNER, the baseline for every version and signer comparison.
        PackageInfo installed = pm.getPackageInfo(PACKAGE, 0);
        installed.versionCode = 1;
        installed.signatures = new Signature[] {SIGNER};
        shadowOf(pm).installPackage(installed);
        // The file download is expected to write and return; signArchive and the assertions all
        // key on this path.
        downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                PACKAGE + ".apk");
        // By default the archive is signed like the installed package, so verification passes
        // unless a test re-signs it.
        signArchive(SIGNER);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void checkForUpdatesFindsNewerBuild() throws Exception {
        assertTrue(Updater.getInstance(activity).checkForUpdates());
    }

    @Test
    public void checkForUpdatesAnswersFalseWithoutUsableNewerBuild() throws Exception {
        // Each answer alone must give false rather than throw: an equal version_code is not newer,
        // another package name is not this app, and a non-JSON body cannot be parsed.
        String[] answers = {
                versionJson(PACKAGE, 1, md5(apk)),          // same version_code
                versionJson("cn.other.game", 2, md5(apk)),  // another package
                "<html>not json</html>",
        };
        for (String answer : answers) {
            versionJson = answer;
            assertFalse(answer, Updater.getInstance(activity).checkForUpdates());
        }
        versionJson = versionJson(PACKAGE, 2, md5(apk));
        // The metadata is valid, but the apk url answers 404, which must also give false.
        apkStatus = HttpURLConnection.HTTP_NOT_FOUND;
        assertFalse(Updater.getInstance(activity).checkForUpdates());
    }

    @Test
    public void checkForUpdatesThrowsWhenServerUnreachable() {
        // With the server stopped the connection is refused, and unlike a bad answer this surfaces
        // as an IOException.
        server.stop(0);
        assertThrows(IOException.class, () -> Updater.getInstance(activity).checkForUpdates());
    }

    @Test
    public void downloadReturnsVerifiedFileWithProgress() throws Exception {
        List<Integer> progress = download();

        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void downloadRejectsWrongMd5OrSigner() throws Exception {
        // checkForUpdates still answers true with a wrong md5, so the hash is checked only after
        // the download, where a mismatch makes download return null.
        versionJson = versionJson(PACKAGE, 2, md5("another build".getBytes(UTF_8)));
        assertTrue(Updater.getInstance(activity).checkForUpdates());
        assertNull(Updater.getInstance(activity).download(percent -> { }));

        versionJson = versionJson(PACKAGE, 2, md5(apk));
        // Same with the right md5 but an archive signer that differs from the installed SIGNER.
        signArchive(new Signature("e5f6"));
        assertTrue(Updater.getInstance(activity).checkForUpdates());
        assertNull(Updater.getInstance(activity).download(percent -> { }));
    }

    @Test
    public void downloadReusesValidFileLeftBefore() throws Exception {
        // The earlier bytes still match the md5 set in setUp while the server now sends different
        // bytes, so a single 100 and unchanged contents show that download reused the file without
        // fetching.
        byte[] earlier = apk;
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), earlier);
        apk = "what the server sends now".getBytes(UTF_8);

        assertEquals(Arrays.asList(100), download());
        assertArrayEquals(earlier, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void startOpensUpdateScreenThatInstallsVerifiedDownload() throws Exception {
        Activity screen = startUpdateScreen();

        ViewGroup content = screen.findViewById(android.R.id.content);
        // The bar is the only view given to setContentView, so it is the first child of
        // android.R.id.content.
        assertEquals(100, ((ProgressBar) content.getChildAt(0)).getProgress());
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(downloaded), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void updateScreenTellsOfFailedDownload() throws Exception {
        // A signer mismatch makes download return null, so the screen takes the toast branch.
        signArchive(new Signature("e5f6"));
        Activity screen = startUpdateScreen();

        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
    }

    private List<Integer> download() throws IOException {
        Updater updater = Updater.getInstance(activity);
        assertTrue(updater.checkForUpdates());
        List<Integer> progress = new ArrayList<>();
        // Each reported percent is appended in order, so the last element is the final progress.
        assertEquals(downloaded.getAbsolutePath(), updater.download(progress::add));
        return progress;
    }

    /** Runs the game's call sequence and waits until the update screen has finished. */
    private Activity startUpdateScreen() throws Exception {
        assertTrue(Updater.getInstance(activity).checkForUpdates());
        // The shadow records the intent that start launches from the activity instead of starting
        // it, so the test builds the screen itself from that intent.
        Updater.getInstance(activity).start();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        // The worker posts install to the main looper, which Robolectric runs only when idled, so
        // the loop sleeps and idles up to 1000 times, about ten seconds, until finish is called.
        for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        return screen;
    }

    private void signArchive(Signature signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.signatures = new Signature[] {signer};
        // From here on the shadow answers archive-info queries for the downloaded path with this
        // PackageInfo.
        shadowOf(pm).setPackageArchiveInfo(downloaded.getAbsolutePath(), archive);
    }

    private String versionJson(String packageName, int versionCode, String md5) {
        // version_name is derived from the code, so version 2 gives "2.0"; url is base followed by
        // app.apk, which the handler serves from apk.
        return String.format("{\"package\":\"%s\",\"version_name\":\"%d.0\",\"version_code\":%d,"
                + "\"md5\":\"%s\",\"url\":\"%sapp.apk\"}", packageName, versionCode, versionCode, md5, base);
    }

    private static String md5(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        // Signum 1 makes the digest a positive number, and %032x pads it back to 32 hex digits,
        // since leading zero bytes would otherwise be lost.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
