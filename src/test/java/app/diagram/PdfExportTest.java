/*
 * Generates PDFs with PdfExporter, writes them through FileUtils into the settings' working
 * folder, and reads them back with PdfReader. Every read-back file must be encrypted, allow
 * printing and forbid copying. It is then checked for page count, metadata, extracted text or
 * embedded images. The second test checks that UsageLimiter allows three new exports of one kind
 * and refuses a fourth, while a file already exported can still be opened without any purchase.
 */
package app.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.FileUtils;
import astro.model.Chart.ChartType;
import com.lorvezo.model.BirthInfo;
import com.meltetro.astronobel.ChartDrawingTest;
import testing.TestApp;

/** PDF export as ChartActivity runs it: the exporter's bytes written to the export folder, and the free quota. */
@RunWith(RobolectricTestRunner.class)
public class PdfExportTest {
    private Application app;
    /**
     * A person built by ChartDrawingTest for the given birth year.
     */
    private final BirthInfo ana = ChartDrawingTest.person("Ana", 1984);

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    /**
     * Joins the text of every page, one line break after each.
     */
    public static String text(PdfReader reader) throws Exception {
        StringBuilder all = new StringBuilder();
        // PdfReader numbers pages from 1 to getNumberOfPages inclusive.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            all.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        return all.toString();
    }

    /**
     * Writes the bytes, finds the file again and reads it back, so the checks cover what storage
     * returned and not the bytes in memory.
     */
    PdfReader exported(String name, byte[] pdf) throws Exception {
        String folder = AstroResourcesManager.getSettings().getWorkingDir();
        FileUtils.writeFile(app, folder, name, "application/pdf", pdf);
        PdfReader reader = new PdfReader(FileUtils.findFile(app, folder, name).readBytes(app));
        assertTrue(reader.isEncrypted());
        // Masking with one flag isolates that bit: copying must be off and printing on.
        assertEquals(0, reader.getPermissions() & PdfWriter.ALLOW_COPY);
        assertEquals(PdfWriter.ALLOW_PRINTING, reader.getPermissions() & PdfWriter.ALLOW_PRINTING);
        return reader;
    }

    @Test
    public void chartNumbersChatAndCartographyExport() throws Exception {
        PdfReader natal = exported("Ana_natal.pdf", new PdfExporter().generateChatPdf(ChartType.NATAL, null, ana, null));
        String report = text(natal);
        assertTrue(natal.getNumberOfPages() > 3);
        // The document's Subject entry must hold the person's name.
        assertEquals("Ana", natal.getInfo().get("Subject"));
        assertTrue(report.contains("Sun in Taurus"));
        assertTrue(report.contains("Energies"));

        // the numerology and angel sections follow the title page
        assertTrue(exported("Ana_numbers.pdf", new PdfExporter().generateChatPdf(ChartType.NUMEROLOGY, null, ana, null)).getNumberOfPages() > 1);
        assertTrue(exported("Ana_angels.pdf", new PdfExporter().generateChatPdf(ChartType.ANGELOLOGY, null, ana, null)).getNumberOfPages() > 1);

        Map<String, AstroCartography.PlanetLine> lines = AstroCartography.calculate(ana.getGMTDate(), 2);
        Bitmap map = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        PdfReader cartography = exported("Ana_map.pdf", new PdfExporter().generateChartPdf(ChartType.ASTRO_CARTOGRAPHY, ana, new BirthInfo(ana), map, lines));
        // Page 2 must carry an XObject resource, such as the map bitmap drawn into the page.
        assertNotNull(cartography.getPageN(2).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
    }

    @Test
    public void threeNewExportsAreFreeAndExportedFilesStayOpen() throws Exception {
        // The first three requests for the same key are allowed; the sleep keeps the calls at
        // distinct millisecond times.
        for (int i = 0; i < 3; i++) {
            assertTrue(PdfExporter.UsageLimiter.canAccess("export_natal"));
            Thread.sleep(5);
        }
        // The fourth request within the quota is refused.
        assertFalse(PdfExporter.UsageLimiter.canAccess("export_natal"));

        exported("Ana_natal.pdf", new PdfExporter().generateChatPdf(ChartType.NATAL, null, ana, null));
        // With no purchased products loaded, no purchase can grant access, so the check below
        // relies on the export itself.
        PurchasedProductsManager.products = null;
        // A file name that was already exported stays accessible after the quota is used up.
        assertTrue(PdfExporter.UsageLimiter.canAccess("Ana_natal.pdf"));
    }
}
