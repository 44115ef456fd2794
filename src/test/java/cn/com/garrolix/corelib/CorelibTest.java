/*
 * Robolectric tests of the shared library helpers against a local XrmServer: stored server address
 * with a gray override, REST error mapping, download fallback, the built-in default address,
 * bitmap compression and friendly date text. Each test uses an AboutusActivity or the application
 * as its context, and the base class has already started the server and pointed the app at it.
 */
package cn.com.garrolix.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;

import cn.com.garrolix.corelib.rest.ApiNotFoundException;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.BitmapUtils;
import cn.com.garrolix.corelib.utils.DateUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.xrm.ServerTestCase;
import cn.com.garrolix.xrm.setting.AboutusActivity;
import cn.com.garrolix.xrm.version.VersionManager;

@RunWith(RobolectricTestRunner.class)
public class CorelibTest extends ServerTestCase {

    @Test
    public void serverAddressIsGrayThenStored() {
        AboutusActivity context = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        // A stored address comes back with a trailing slash added; while a gray address is set,
        // getServerUrl returns it, but getNoGrayServerUrl keeps returning the stored one.
        AppUtils.setServerUrl(context, "http://xrm.example:8080");
        assertEquals("http://xrm.example:8080/", AppUtils.getServerUrl(context));
        AppUtils.setGrayServerUrl(context, "http://gray.example");
        assertEquals("http://gray.example/", AppUtils.getServerUrl(context));
        assertEquals("http://xrm.example:8080/", AppUtils.getNoGrayServerUrl(context));
        // Clearing the gray address makes getServerUrl fall back to the stored address.
        AppUtils.clearGrayServerUrl(context);
        assertEquals("http://xrm.example:8080/", AppUtils.getServerUrl(context));
    }

    @Test
    public void restClientTellsAMissingApiFromOtherFailures() throws Exception {
        AboutusActivity context = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        // Logging in first gives the client a token, so the unknown route is answered 404 and
        // mapped to ApiNotFoundException; the second call passes false and gets an authorization
        // refusal, caught as RuntimeException.
        loginAs("zhangsan", "Pass1234");
        try {
            context.getRestClient().getSync(server.url() + "api/NoSuch/Action");
            fail("404 must fail");
        } catch (ApiNotFoundException e) {
            assertTrue(e.getMessage().contains("No HTTP resource was found"));
        }
        try {
            context.getRestClient().getSync(server.url() + "api/PortalUser/UserInfo", false);
            fail("401 must fail");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Authorization has been denied"));
        }
    }

    @Test
    public void aFailedPackageDownloadFallsBackToTheSecondAddress() throws Exception {
        AboutusActivity context = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        try {
            VersionManager.getInstance(context).download2SDFromRemote("no-such-file.zip",
                    context.getFilesDir().getPath(), "out.zip", new DownloadUtils());
            fail("both addresses must fail");
        } catch (RuntimeException e) {
            // The first address answered 404; the second, on the OSS host, can't be resolved here.
            assertTrue(e.getCause() instanceof UnknownHostException);
            // The host named in the cause's message shows that the error comes from the second
            // attempt and not from the first.
            assertTrue(e.getCause().getMessage().contains("oss-bucket.example"));
        }
    }

    @Test
    public void withoutMetaDataTheBuiltInServerAddressApplies() {
        Context app = RuntimeEnvironment.getApplication();
        // Nulling the package's meta-data and storing an empty address leaves neither source set,
        // so getNoGrayServerUrl falls back to the address built into the library.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        AppUtils.setServerUrl(app, "");
        assertEquals("https://server.example/", AppUtils.getNoGrayServerUrl(app));
    }

    @Test
    public void compressKeepsTheFormatAndStopsAtTheLowestQuality() {
        // Random opaque pixels from a fixed seed give the same picture, hard to compress, on every
        // run.
        Bitmap noise = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        java.util.Random random = new java.util.Random(7);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
            }
        }
        // A 1 KB target is out of reach of this picture in any format and quality.
        byte[] png = BitmapUtils.compress(noise, Bitmap.CompressFormat.PNG, 1, 30);
        // The first two bytes match the start of the PNG signature, so the result kept the PNG
        // format even though it missed the target size.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        assertEquals((byte) 0x89, BitmapUtils.compress(noise, Bitmap.CompressFormat.PNG, 1)[0]);
        // The overloads without a format give data starting with 0xFF, the JPEG start marker.
        assertEquals((byte) 0xFF, BitmapUtils.compress(noise, 1)[0]);
    }

    @Test
    public void friendlyDatesNameTheNearDaysAndTheWeek() {
        Calendar day = Calendar.getInstance();
        assertEquals("今天", DateUtils.getFriendlyDateString(day.getTime(), false));
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("昨天", DateUtils.getFriendlyDateString(day.getTime(), false));
        day.add(Calendar.DAY_OF_MONTH, -400);
        // With true, a date more than a year back is written as a full date and time, year first.
        String old = DateUtils.getFriendlyDateString(day.getTime(), true);
        assertTrue(old.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        // The cast picks the Date overload; a null date gives empty text and not an exception.
        assertEquals("", DateUtils.getFriendlyDateString((Date) null, false));
    }
}
