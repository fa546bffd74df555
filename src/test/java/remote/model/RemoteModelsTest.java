package remote.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.FileUtils;
import astro.model.Planet.PlanetType;
import com.lorvezo.model.PlanetReturnInfo;
import server.StandInServer;
import testing.TestApp;

@RunWith(RobolectricTestRunner.class)
public class RemoteModelsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        TestApp.start();
    }

    /**
     * The latch counts down only on a successful load; onFailed does nothing, so a failed download
     * shows up as the await timing out.
     */
    static RemoteModel.ModelListener countDown(CountDownLatch loaded) {
        return new RemoteModel.ModelListener() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onLoaded() {
                loaded.countDown();
            }
        };
    }

    @Test
    public void jsonModelComesFromTheAssetThenFromTheServerAndStaysOffline() throws Exception {
        File models = folder.newFolder();
        // The server's copy has a version key of 2 that the bundled copy lacks, so the test can
        // tell which source a model was read from.
        Files.write(new File(models, "astro-model-8.json").toPath(), "{\"auth-providers\": [\"email\"], \"version\": 2}".getBytes(StandardCharsets.UTF_8));
        StandInServer server = StandInServer.start(StandInServer.PORT, models);
        try {
            RemoteJsonModel model = new RemoteJsonModel("astrology", "astro-model-8.json");
            CountDownLatch loaded = new CountDownLatch(1);
            model.addListener(countDown(loaded));
            // Right after construction, before the server has answered, getModel gives the bundled
            // copy: no version key, but a numerology-model key.
            Map bundled = (Map) model.getModel();
            assertNull(bundled.get("version"));
            assertTrue(bundled.containsKey("numerology-model"));

            // Allows up to 20 seconds for onLoaded; after that the model must expose the server's
            // version of 2.
            assertTrue(loaded.await(20, TimeUnit.SECONDS));
            assertEquals(2, ((Map) model.getModel()).get("version"));
            // the download is kept once the listeners have been told
            for (int wait = 0; wait < 200 && (model.loadBytes() == null || !new String(model.loadBytes()).contains("version")); wait++) {
                Thread.sleep(50);
            }
        } finally {
            server.stop();
        }
        // With the server stopped and the static index cleared, a fresh model has only local
        // sources, so reading version 2 shows the download was kept.
        RemoteModel.updatesIndex = null;
        assertEquals(2, ((Map) new RemoteJsonModel("astrology", "astro-model-8.json").getModel()).get("version"));
    }

    @Test
    public void missingModelFailsInItsConstructor() {
        try {
            // There is neither a cache file nor an asset under this name, so the constructor must
            // throw IOException; fail runs only if it returns.
            new RemoteJsonModel("astrology", "no-such-model.json");
            fail("a model with neither a cache nor an asset");
        } catch (IOException expected) {
        }
    }

    @Test
    public void zipModelExtractsAndBinaryModelGivesItsBytes() throws Exception {
        // The zip is written straight into the cache file the model will look up: three entries,
        // the last with a parent-folder path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(FileUtils.getCacheFileFor("texts-1.bin")))) {
            zip.putNextEntry(new ZipEntry("SUN.en.txt"));
            zip.write("The Sun".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("MOON.en.txt"));
            zip.write("The Moon".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("../MARS.en.txt"));
            zip.write("The Mars".getBytes(StandardCharsets.UTF_8));
        }
        RemoteZipModel zipModel = new RemoteZipModel("astrology", "texts-1.bin");
        assertEquals("The Moon", new String(Files.readAllBytes(new File(zipModel.getFilesDir(), "MOON.en.txt").toPath()), StandardCharsets.UTF_8));
        // Only two files land in the folder, so the ../ entry is left out, and the next check
        // shows it was not written beside the folder either.
        assertEquals(2, zipModel.getFilesDir().list().length);
        assertFalse(new File(zipModel.getFilesDir().getParentFile(), "MARS.en.txt").exists());

        // A binary model whose bytes are already in the cache hands them back unchanged from
        // loadBytes.
        Files.write(FileUtils.getCacheFileFor("chart.bin").toPath(), new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, new RemoteBinaryModel("famous", "chart.bin").loadBytes());
    }

    @Test
    public void jsonRoundTripsObjectsEnumsAndDates() throws Exception {
        // The planet is stored as an enum constant's name and the position as text, and the
        // milliseconds are zeroed so the expected instant is fixed to whole seconds.
        PlanetReturnInfo info = new PlanetReturnInfo();
        info.setPlanet(PlanetType.MARS.name());
        info.setPosition("72.5");
        Calendar date = Calendar.getInstance();
        date.set(2020, Calendar.MARCH, 5, 10, 20, 30);
        date.set(Calendar.MILLISECOND, 0);
        info.setDate(date);

        // The copy read back must keep the planet name, the position text and the exact instant of
        // the date.
        PlanetReturnInfo back = RemoteJsonModel.parseJson(RemoteJsonModel.toJson(info));
        assertEquals("MARS", back.getPlanet());
        assertEquals("72.5", back.getPosition());
        assertEquals(date.getTimeInMillis(), back.getDate().getTimeInMillis());

        // An enum-value wrapper that names an enum class and a constant must come back as the
        // constant itself, and a year-month-day string as a java.util.Date.
        Map parsed = RemoteJsonModel.parseJson("{\"kind\": {\"enum-value\": {\"object-type\": \"remote.model.RemoteJsonModel$EnumValue\","
                + " \"className\": \"astro.model.Planet$PlanetType\", \"constantName\": \"VENUS\"}}, \"day\": \"2021-06-01\"}");
        assertEquals(PlanetType.VENUS, parsed.get("kind"));
        assertTrue(parsed.get("day") instanceof java.util.Date);

        // quoted numbers stay text; an enum whose class is gone reads as nothing; only model types are made
        Map kept = RemoteJsonModel.parseJson("{\"code\": \"007\", \"kind\": {\"enum-value\": {\"object-type\": \"remote.model.RemoteJsonModel$EnumValue\","
                + " \"className\": \"astro.model.Gone\", \"constantName\": \"VENUS\"}}, \"count\": 7}");
        assertEquals("007", kept.get("code"));
        assertNull(kept.get("kind"));
        assertEquals(7, kept.get("count"));
        // java.util.Date named as an object-type gives null, even though dates are produced from
        // strings above.
        assertNull(RemoteJsonModel.parseJson("{\"object-type\": \"java.util.Date\"}"));
    }
}
