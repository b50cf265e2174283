/*
 * Renders a 70-second ECG into a PDF with EcgPdfExporter and checks the page count and page size
 * in the file's raw text. Storage permission and a mounted external volume are set up first. The
 * values are ShadowBand's microvolt signal divided by 1000, and the main looper is idled until the
 * background render reports back.
 */
package com.normezo.mdmedical.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.host.ShadowBand;

@RunWith(RobolectricTestRunner.class)
public class EcgPdfExporterTest {

    @Test
    public void aRecordingLongerThanAPageGoesOnTwoPages() throws Exception {
        // the user has granted storage, and external storage is mounted
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // indexOf returns -1 if the manifest does not request the permission, and then the next
        // line throws.
        int write = Arrays.asList(app.requestedPermissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Sets the granted flag on that requested permission in the package info Robolectric
        // keeps.
        app.requestedPermissionsFlags[write] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Float> millivolts = new ArrayList<>();
        // At 250 samples per second, 70 s is 17500 values.
        for (int i = 0; i < 70 * 250; i++) {
            millivolts.add((float) ShadowBand.microvolts(i) / 1000);
        }
        UploadRequest report = new UploadRequest.Builder("Ann").setStartTime(1_700_000_000L)
                .setSampleCount(millivolts.size()).setValues(millivolts).setShowPersonalInfo(true)
                .setAge(33).setHeight(170).setWeight(60).setContext(RuntimeEnvironment.getApplication()).build();
        String path = EcgPdfExporter.getPdfPath(RuntimeEnvironment.getApplication(), report);
        assertNotNull(path);

        List<Object> results = new ArrayList<>();
        EcgPdfExporter.generatePdf(report, path, new EcgPdfExporter.PdfResultCallback() {
            @Override public void onSuccess(File file) { results.add(file); }
            @Override public void onError(Exception exception) { results.add(exception); }
        });
        // An error result also ends the loop, and then the cast below fails with a
        // ClassCastException.
        while (results.isEmpty()) { // the AsyncTask renders in the background, then reports on the main thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 70 s: a full page of 56 s (8 rows of 7 s), then 14 s on a second page of the same size
        File pdf = (File) results.get(0);
        assertEquals(pdf.getPath(), path);
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        // Splitting with limit -1 keeps the trailing pieces, so the piece count minus one is the
        // number of MediaBox entries, and both pages must use the same box.
        assertEquals(2, text.split("/MediaBox \\[0 0 2479 3980\\]", -1).length - 1);
        // The page tree must count exactly 2 pages; the trailing space keeps a count such as 20
        // from matching.
        assertTrue(text.contains("/Count 2 "));
        assertTrue(path.startsWith(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath()));
        assertTrue(path.endsWith(".pdf"));
    }
}
