/*
 * Tests how FileUtils handles one recording. The user id comes from Keeper2, and the app root
 * directory is wiped before each test. ECG, PPG and accelerometer samples are saved in batches
 * under folder "1700", the ECG samples are read back as floats and as doubles, and then two
 * archives are built: one with the ECG and PPG files, one with the accelerometer file. The
 * DataCollection is filled through its realm accessor methods, without a database.
 */
package com.normezo.mdmedical.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.session.Keeper2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import app.ble.data.AccelerometerData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;

/** A recording's files: samples appended per batch, read back, and zipped for the upload. */
@RunWith(RobolectricTestRunner.class)
public class RecordingFilesTest {

    @Before
    public void setUp() {
        Keeper2.init(RuntimeEnvironment.getApplication());
        Keeper2.setUserId("u1");
        // Without the wipe, a file left by an earlier run would be appended to and the read-back
        // would hold extra values.
        FileUtils.deleteRecursively(new File(FileUtils.getAppRootPath()));
    }

    /**
     * Names are sorted so the comparison does not depend on the order of entries inside the
     * archive.
     */
    private static List<String> entries(String zipPath) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipPath)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void aRecordingIsWrittenReadAndZipped() throws Exception {
        DataCollection dc = new DataCollection();
        dc.realmSet$createdAt(1700);
        dc.realmSet$fileDir("1700");
        // The read-back below works only if this name resolves to the same "u1-1700-ecg.txt" the
        // samples are saved to.
        dc.realmSet$fileName("1700/" + FileUtils.getEcgFileNameWithSuffix("u1", 1700, "HEART"));
        // Zipping fails while no recording files exist yet.
        assertFalse(FileUtils.zipEcgData(dc));

        FileUtils.saveEcgSamples(Arrays.asList(new EcgData(12, -1), new EcgData(-3, -1)), "1700", "u1-1700-ecg.txt");
        // The second batch goes to the same file and is appended, so the file reads back 12, -3,
        // 40 in that order.
        FileUtils.saveEcgSamples(Collections.singletonList(new EcgData(40, -1)), "1700", "u1-1700-ecg.txt");
        FileUtils.savePpgValues(Collections.singletonList(new PpgData(500, -1)), "1700", "u1-1700-ppg.txt");
        FileUtils.saveAccSamples(Collections.singletonList(new AccelerometerData(1, -2, 3, -1)), "1700", "u1-1700-acc.txt");

        assertEquals(Arrays.asList(12f, -3f, 40f), FileUtils.readFloatDataFromFile(dc.realmGet$fileName()));
        // An empty second path adds nothing; the result still holds only the first file's values,
        // as doubles.
        assertEquals(Arrays.asList(12d, -3d, 40d), FileUtils.readDataFromFiles(new String[]{dc.realmGet$fileName(), ""}));

        assertTrue(FileUtils.zipEcgData(dc));
        String ecgZip = FileUtils.getEcgZipPath("u1", "1700", 1700);
        // The ECG archive holds the ECG and PPG files but not the accelerometer file, which gets
        // an archive of its own.
        assertEquals(Arrays.asList("u1-1700-ecg.txt", "u1-1700-ppg.txt"), entries(ecgZip));
        assertTrue(FileUtils.zipAccData(dc));
        assertEquals(Collections.singletonList("u1-1700-acc.txt"), entries(FileUtils.getAccZipPath("u1", dc)));
        assertTrue(FileUtils.getFolderSize(new File(FileUtils.getAppRootPath(), "1700")) > 0);
    }
}
