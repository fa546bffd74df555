/*
 * Builds one natal chart per row of PEOPLE and writes two outputs from it. For each person it
 * makes a BirthInfo in UTC, saves it as JSON under the project root, computes the natal Horoscope
 * and adds a Lucene document to a temporary index. After the writer closes, every index file is
 * copied into one zip asset. TestApp.start runs first, before any chart is computed.
 */
package tools;

import analysis.LuceneAnalyzer;
import app.diagram.AstroResourcesManager;
import astro.model.Chart;
import astro.model.Horoscope;
import astro.model.House;
import astro.model.Planet;
import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.CityInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import remote.model.RemoteJsonModel;
import testing.TestApp;

/**
 * Writes the famous people data: each person's chart in the app's JSON for the stand-in server
 * (stubs/server/famous/NAME.astromate) and the search index the app bundles
 * (src/main/assets/famous-database-3.bin, a zip of a Lucene 4.0 index with the name and the
 * planet-in-sign tokens of the chart, such as "sunaries"). Uses the app's own chart code. Run with
 * {@code mvn -B test -Dtest=FamousData}.
 */
@RunWith(RobolectricTestRunner.class)
public class FamousData {
    /** Name, local birth date and time, offset from GMT in hours, birth place, latitude, longitude. */
    static final Object[][] PEOPLE = {
        {"Albert Einstein", 1879, 3, 14, 11, 30, 0.67, "Ulm, Germany", 48.4011, 9.9876},
        {"Marie Curie", 1867, 11, 7, 12, 0, 1.4, "Warsaw, Poland", 52.2297, 21.0122},
        {"Frida Kahlo", 1907, 7, 6, 8, 30, -6.6, "Coyoacan, Mexico", 19.35, -99.1617},
        {"Pablo Picasso", 1881, 10, 25, 23, 15, -0.29, "Malaga, Spain", 36.7213, -4.4214},
        {"Wolfgang Amadeus Mozart", 1756, 1, 27, 20, 0, 0.87, "Salzburg, Austria", 47.8095, 13.055},
        {"Isaac Newton", 1643, 1, 4, 1, 38, -0.04, "Woolsthorpe, England", 52.8094, -0.6314},
        {"Mahatma Gandhi", 1869, 10, 2, 7, 12, 4.64, "Porbandar, India", 21.6417, 69.6293},
        {"Nelson Mandela", 1918, 7, 18, 14, 54, 2, "Mvezo, South Africa", -31.95, 28.5},
        {"Martin Luther King", 1929, 1, 15, 12, 0, -6, "Atlanta, United States", 33.749, -84.388},
        {"Vincent van Gogh", 1853, 3, 30, 11, 0, 0.31, "Zundert, Netherlands", 51.4717, 4.6556},
        {"Audrey Hepburn", 1929, 5, 4, 3, 0, 0, "Brussels, Belgium", 50.8503, 4.3517},
    };

    @Test
    public void write() throws Exception {
        TestApp.start();
        File root = new File(System.getProperty("user.dir"));
        // The index is built in a new, empty temporary directory, so no older segment files end up
        // in the zip. Only the zip at the end is kept.
        File index = Files.createTempDirectory("famous").toFile();
        IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_40, new LuceneAnalyzer(Version.LUCENE_40));
        // Closing the writer at the end of this block commits the segments to disk. The zip step
        // below must come after it, or it would copy an unfinished index.
        try (IndexWriter writer = new IndexWriter(FSDirectory.open(index), config)) {
            for (Object[] person : PEOPLE) {
                BirthInfo birthInfo = birthInfo(person);
                // The file name is the person's name as written, for example "Albert
                // Einstein.astromate". Files.write fails if the folder does not exist yet.
                Files.write(new File(root, "stubs/server/famous/" + person[0] + ".astromate").toPath(),
                        RemoteJsonModel.toJson(birthInfo).getBytes(StandardCharsets.UTF_8));
                Document document = new Document();
                // The name is stored so a search hit can show it. The algorithm field is only
                // indexed and cannot be read back from a hit.
                document.add(new TextField("name", (String) person[0], Field.Store.YES));
                document.add(new TextField("algorithm", tokens(Chart.create(Chart.ChartType.NATAL, birthInfo, null).getHoroscope()), Field.Store.NO));
                writer.addDocument(document);
            }
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "src/main/assets/famous-database-3.bin")))) {
            // Entries are added flat, under their plain file names, because FSDirectory keeps its
            // files directly in the one folder.
            for (File file : index.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    /**
     * Reads the columns in the order given on PEOPLE. The offset (index 6) is taken as a Number,
     * so both an int like 2 and a double like 0.67 work.
     */
    static BirthInfo birthInfo(Object[] person) {
        CityInfo city = new CityInfo();
        city.setName((String) person[7]);
        city.setLatitude(((Number) person[8]).doubleValue());
        city.setLongitude(((Number) person[9]).doubleValue());
        city.setGmt(((Number) person[6]).floatValue());
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clears the fields first; otherwise the current time's seconds and milliseconds would
        // stay in the birth time.
        date.clear();
        // Calendar months start at 0, so March (3) is set as 2. These five columns must be Integer
        // literals for the casts to succeed.
        date.set((Integer) person[1], (Integer) person[2] - 1, (Integer) person[3], (Integer) person[4], (Integer) person[5]);
        // Turns local time into UTC by subtracting the rounded offset in minutes. Einstein: 0.67 h
        // × 60 = 40.2, rounded to 40, so 11:30 becomes 10:50. Kahlo: −6.6 h gives −396, so 396
        // minutes are added and 08:30 becomes 15:06.
        date.add(Calendar.MINUTE, -Math.round(((Number) person[6]).floatValue() * 60));
        BirthInfo birthInfo = new BirthInfo((String) person[0], date, city, city);
        BirthInfo.calculateIsReal12Time(birthInfo, false);
        return birthInfo;
    }

    /** Each body and house cusp with its sign, as the search dialog's filter writes them. */
    static String tokens(Horoscope horoscope) {
        StringBuilder tokens = new StringBuilder();
        for (Planet.PlanetType planet : Planet.PlanetType.values()) {
            // If looking up a body throws, for example because the chart has no such body, that
            // token is skipped and the loop goes on.
            try {
                // Underscores are removed from the body name so the body and the sign form one run
                // of letters.
                tokens.append(planet.name().replace("_", "")).append(horoscope.getPlanetByType(planet).getSign().name()).append(' ');
            } catch (Exception e) {
                // a body this chart does not hold
            }
        }
        for (House.HouseNumber house : House.HouseNumber.values()) {
            try {
                // House names are appended unchanged, without removing underscores.
                tokens.append(house.name()).append(horoscope.getHouseByNumber(house).getSign().name()).append(' ');
            } catch (Exception e) {
                // a cusp this chart does not hold
            }
        }
        // Lowercasing happens once at the end. The space after the last token is left in the
        // string.
        return tokens.toString().toLowerCase();
    }
}
