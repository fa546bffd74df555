/*
 * Builds an A4 PDF report for a chart in memory and returns its bytes. generateChartPdf and
 * generateChatPdf each create the Chart, open a Document on a PdfWriter over a byte stream, set
 * metadata with addHeader and write a cover page with addBirthDetails, then append sections. Most
 * sections start with newPage and collect lines into one Paragraph through addLine and
 * addBlankLines, with long text passed through wrapText. Bitmaps come from chartPainter,
 * energyPainter or the caller, and addImage PNG-encodes them and scales them to a fraction of the
 * page width. UsageLimiter gates access with preference timestamps and PurchasedProductsManager.
 */
package app.diagram;

import android.graphics.Bitmap;

import astro.model.Chart;
import com.lorvezo.model.BirthInfo;
import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;

import com.lowagie.text.Anchor;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.lowagie.text.pdf.PdfWriter;

import app.chart.ChartUtils;
import app.core.AppEnv;
import app.core.Logger;
import app.core.Prefs;
import app.core.StringUtils;

public class PdfExporter {

  /**
   * Built once in the static block below and shared by every exporter instance: three bold-style
   * fonts at sizes 20, 18 and 14, and plain fonts at 14, 12 and 10.
   */
  public static Font titleFont;
  public static Font headingFont;
  public static Font subtitleFont;
  public static Font bodyFont;
  public static Font noteFont;
  public static Font captionFont;

  /**
   * Reused for every chart section; addChartSection calls setChartData before each render, so the
   * bitmap always reflects the chart passed in.
   */
  public ChartDrawer chartPainter = new ChartDrawer();

  /**
   * Reused like chartPainter; addEnergyChart sets the model before each render.
   */
  public DiagramRenderer energyPainter = new DiagramRenderer();

  static {
    titleFont = new Font(Font.HELVETICA, 20, 1);
    headingFont = new Font(Font.HELVETICA, 18, 1);
    subtitleFont = new Font(Font.HELVETICA, 14, 1);
    bodyFont = new Font(Font.HELVETICA, 14, 0);
    noteFont = new Font(Font.HELVETICA, 12, 0);
    captionFont = new Font(Font.HELVETICA, 10, 0);
  }

  /**
   * Wraps each newline-separated line on its own, so existing line breaks are kept and only long
   * lines gain new ones.
   */
  public static String wrapText(String text, int width) {
    StringBuilder builder = new StringBuilder();
    // Pattern.quote is needed because split takes a regex. split drops trailing empty strings, so
    // trailing newlines in text disappear. Each remaining segment comes back ending in exactly one
    // newline.
    for (final String s : text.split(Pattern.quote("\n"))) {
      builder.append(wrapLine(s, width));
    }
    return builder.toString();
  }

  /**
   * Greedy word wrap on single spaces. Example with width 5: "aa bb cc" has 8 characters, so it is
   * split. "aa " is built first, "bb" would make 6, so "aa \n" is flushed, and likewise for "bb".
   * The result is "aa \nbb \ncc \n". Words are never broken, so a word longer than width stays
   * whole.
   */
  public static String wrapLine(String line, int width) {
    // An empty line still yields one newline, so blank lines survive wrapText.
    if(line.length() == 0) return "\n";
    if(line.length() <= width) return line + '\n';

    String[] words = line.split(" ");
    StringBuilder allLines = new StringBuilder();
    StringBuilder trimmedLine = new StringBuilder();
    for(String word: words) {
      // The left side equals the builder's length after appending the word and its trailing space.
      // Each emitted line, trailing space included, therefore stays within width.
      if(trimmedLine.length() + 1 +  word.length() <= width) {
        trimmedLine.append(word).append(" ");
      } else {
        allLines.append(trimmedLine).append("\n");
        trimmedLine = new StringBuilder();
        trimmedLine.append(word).append(" ");
      }
    }
    if(trimmedLine.length() > 0) {
      allLines.append(trimmedLine);
    }
    // The result always ends in a newline, just like the two early returns.
    allLines.append("\n");
    return allLines.toString();
  }

  /**
   * Each blank line is a single-space paragraph in bodyFont, so the gap height follows that font's
   * size.
   */
  public final void addBlankLines(Paragraph paragraphs, int count) {
    for(int i = 0; i < count; i++){
      addLine(paragraphs, " ", bodyFont);
    }
  }

  /**
   * Places the bitmap on the current page centred, with width as a fraction of the page width. Any
   * failure while building or adding the image is logged and the image is left out, while the rest
   * of the document still renders.
   */
  public final void addImage(Document document, Bitmap bitmap, float width) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    // PNG is lossless, so Android ignores the quality value here.
    bitmap.compress(Bitmap.CompressFormat.PNG, 95, byteArrayOutputStream);
    byte[] byteArray = byteArrayOutputStream.toByteArray();
    try {
    float docWidth = document.getPageSize().getWidth();
    Image image = Image.getInstance(byteArray);
    // With A4 (595 points wide), width 0.75 and a 1500-pixel bitmap this gives 0.75 × 595 / 1500 ×
    // 100 = 29.75 percent, so the image is about 446 points wide.
    image.scalePercent(width * docWidth / bitmap.getWidth() * 100.0F);
    // Centring subtracts the scaled width from the page width. In the example above, x = (595 −
    // 446.25) / 2 ≈ 74.4.
    image.setAbsolutePosition((docWidth - image.getScaledWidth()) / 2, image.getAbsoluteY());
    document.add(image);
  }
  catch (Exception ex) {
    Logger.error("PDFExporter", "Error adding image");
  }
}

  /**
   * Writes document metadata only and adds no visible content. The title comes from getChartTitle,
   * the subject is the birth name, and keywords are set only when a city is present.
   */
  public final void addHeader(Document document, Chart chart) {
    AppEnv appEnv = AppEnv.getInstance();
    document.addTitle(getChartTitle(chart));
    document.addSubject(chart.getBirthInfo().getName());
    if(chart.getBirthInfo().getCity() != null)
      document.addKeywords(chart.getBirthInfo().getCity().getName());
    document.addCreator(appEnv.getAppName());
    document.addAuthor(appEnv.getStringResource("rate_me_email_to"));
  }

  /**
   * Each text becomes its own nested Paragraph with alignment 3 inside the caller's paragraph.
   * Nothing reaches the document until the caller adds that outer paragraph.
   */
  public final void addLine(Paragraph paragraphs, String text, Font font) {
    Paragraph chunk = new Paragraph(text, font);
    chunk.setAlignment(3);
    paragraphs.add(chunk);
  }

  /**
   * Builds the cover page: the main person with date and optional city, then either a second
   * person or the chart title, the house system, the app and company names, and a linked note.
   */
  public final void addBirthDetails(Document document, Chart chart) throws DocumentException {
    AppEnv appEnv = AppEnv.getInstance();
    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();

    BirthInfo birthInfo;
    boolean isUncertain;
    BirthInfo secondBirthInfo;

    Chart.ChartType type = chart.getType();
    // For return charts outside compare mode the two birth infos swap roles, so the main block
    // shows the other birth info. addChartSection applies the same swap.
    if (type.isReturnChart && !settings.isCompareMode()) {
      birthInfo = chart.getOtherBirthInfo();
      isUncertain = BirthInfo.isUnknown12Time(chart.getOtherBirthInfo());
      secondBirthInfo = chart.getBirthInfo();
    } else {
      birthInfo = chart.getBirthInfo();
      isUncertain = BirthInfo.isUnknown12Time(chart.getBirthInfo());
      secondBirthInfo = chart.getOtherBirthInfo();
    }
    Paragraph paragraphs = new Paragraph();
    addBlankLines(paragraphs, 1);
    addLine(paragraphs, birthInfo.getName(), titleFont);
    addBlankLines(paragraphs, 1);
    Calendar mainCalendar = birthInfo.computeUIDate();
    // When the birth hour is unknown, only the date is formatted and the "unknown_hour" label is
    // appended instead of a time.
    DateFormat formatter = isUncertain? ReportElement.dateFormat : ReportElement.dateTimeFormat;
    addLine(paragraphs, StringUtils.normalizeDate(formatter.format(mainCalendar.getTime())) + (isUncertain ? " " + appEnv.getStringResource("unknown_hour") : ""), bodyFont);
    if (birthInfo.getCity() != null) {
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, birthInfo.getCity().getName(), bodyFont);
    }
    addBlankLines(paragraphs, 2);

    // These types and compare mode all show a second person's name, date-time and optional city.
    // Every other type shows the chart title here instead.
    if (type == Chart.ChartType.TRANSITS ||
            type == Chart.ChartType.LIFE_EVENTS ||
            type == Chart.ChartType.MOON_RETURN ||
            settings.isCompareMode() ||
            type == Chart.ChartType.SOLAR_RETURN ||
            type == Chart.ChartType.ECLIPSES_INFLUENCES ||
            type == Chart.ChartType.SECONDARY_PROGRESSIONS ||
            type == Chart.ChartType.TRANSITS_BY_PLANET ||
            type == Chart.ChartType.SYNASTRY ||
            type == Chart.ChartType.COMPOSITE_CHART) {
      addLine(paragraphs, secondBirthInfo.getName(), headingFont);
      addBlankLines(paragraphs, 1);
      Calendar secondaryCalendar = secondBirthInfo.computeUIDate();
      addLine(paragraphs, StringUtils.normalizeDate(ReportElement.dateTimeFormat.format(secondaryCalendar.getTime())), bodyFont);
      if (secondBirthInfo.getCity() != null) {
        addBlankLines(paragraphs, 1);
        addLine(paragraphs, secondBirthInfo.getCity().getName(), bodyFont);
      }
    } else {
      addLine(paragraphs, getChartTitle(chart), headingFont);
    }
    // For astro cartography this reads secondBirthInfo's city without a null check, so that chart
    // needs both an other birth info and a city.
    if (type == Chart.ChartType.ASTRO_CARTOGRAPHY) {
      addLine(paragraphs, secondBirthInfo.getCity().getName(), subtitleFont);
    }
    // Numerology and angelology charts have no house system, so their cover page skips that line.
    if(type != Chart.ChartType.NUMEROLOGY && type != Chart.ChartType.ANGELOLOGY) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, AppEnv.getInstance().getStringResource(settings.getHouseSystemName()), subtitleFont);
    }

    addBlankLines(paragraphs, 6);

    addLine(paragraphs, appEnv.getAppName(), subtitleFont);
    addBlankLines(paragraphs, 1);
    addLine(paragraphs, appEnv.getCompanyName(), noteFont);
    addBlankLines(paragraphs, 2);

    // The link and its rationale form one Phrase. It is added after the paragraph, so it lands
    // below the app and company names.
    Phrase links = new Phrase();
    String link1 = appEnv.getStringResource("download_speechy");
    String phrase1 = appEnv.getStringResource("download_speechy_rationale");
    Anchor anchor = new Anchor(link1);
    anchor.setReference(appEnv.getStringResource("download_speechy_url"));
    links.add(anchor);
    // the rationale follows the link text, so its first line is shortened by the link's length
    links.add(wrapText(" " + phrase1, 112 - link1.length()));

    // Order matters: the paragraph holding the cover lines must come before the link phrase.
    document.add(paragraphs);
    document.add(links);
  }

  /**
   * Starts a new page and lists each angelology element as a title, details, key, summary and
   * text. All entries share one paragraph that is added at the end.
   */
  public final void addAngelSection(PdfWriter writer, Document document, Chart chart) throws DocumentException {
    document.newPage();

    Paragraph paragraphs = new Paragraph();
    final List<ReportElement> reportElements = ReportElement.angelologyData(chart);
    for(ReportElement aspect : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(aspect.title, 112), headingFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(aspect.details, 112), captionFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, aspect.key, headingFont);
      addLine(paragraphs, wrapText(aspect.summary, 112), captionFont);
      addLine(paragraphs, wrapText(aspect.text, 112), captionFont);
    }
    document.add(paragraphs);
  }

  /**
   * Renders a cover page, the supplied chart image and the astro cartography text into an
   * in-memory PDF. Document errors are logged and rethrown unchecked, so no partial bytes are
   * returned.
   */
  public byte[] generateChartPdf(Chart.ChartType chartType, BirthInfo birthInfo, BirthInfo otherBirthInfo, Bitmap chartImage, Map<String, AstroCartography.PlanetLine> astroCartographyData) {
    Chart chart = Chart.create(chartType, birthInfo, otherBirthInfo);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    Document document = new Document(PageSize.A4);
    try {
      PdfWriter writer = PdfWriter.getInstance(document, outputStream);
      // Encryption has to be configured after the writer is attached and before document.open().
      // The permission and type arguments are passed to the library as given.
      writer.setEncryption(null, null, -17, 1);
      document.open();

      addHeader(document, chart);
      addBirthDetails(document, chart);

      addChartImage(writer, document, chart, chartImage);
      addEnergySection(writer, document, chart, astroCartographyData);
      // close() finishes the PDF in outputStream, so the bytes are only complete after this call.
      document.close();
    }
    catch (DocumentException exception) {
      Logger.error("PDFExporter", "Error generating pdf");
      throw new RuntimeException(exception);
    }
    return outputStream.toByteArray();
  }

  /**
   * Starts a new page and lists each astro cartography element built from the chart and the
   * planet-line map, wrapped at 112 characters.
   */
  public final void addEnergySection(PdfWriter writer, Document document, Chart chart, Map<String, AstroCartography.PlanetLine> astroCartographyData) throws DocumentException {
    document.newPage();

    Paragraph paragraphs = new Paragraph();
    final List<ReportElement> reportElements = ReportElement.astrocartographyData(chart, astroCartographyData);
    for(ReportElement element : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(element.title, 112), headingFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(element.details, 112), captionFont);
      addLine(paragraphs, wrapText(element.summary, 112), captionFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(element.text, 112), captionFont);
    }
    document.add(paragraphs);
  }

  /**
   * The caller's bitmap goes on its own page at 75 percent of the page width.
   */
  public final void addChartImage(PdfWriter writer, Document document, Chart chart, Bitmap chartImage) throws DocumentException {
    document.newPage();
    addImage(document, chartImage, 0.75f);
  }

  /**
   * Starts a new page of aspect entries: title in headingFont, summary in subtitleFont, then body
   * text.
   */
  public final void addAspectSection(PdfWriter writer, Document document, Chart chart) throws DocumentException {
    document.newPage();

    Paragraph paragraphs = new Paragraph();
    final List<ReportElement> reportElements = ReportElement.aspectsData(chart);
    for(ReportElement aspect : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(aspect.title, 112), headingFont);
      addLine(paragraphs, wrapText(aspect.summary, 112), subtitleFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(aspect.text, 112), captionFont);
    }
    document.add(paragraphs);
  }

  /**
   * Starts a new page headed by the names, then renders a 1500×1500 chart bitmap and places it at
   * 90 percent of the page width (about 535 points on A4).
   */
  public final void addChartSection(PdfWriter writer, Document document, Chart chart) throws DocumentException {
    document.newPage();

    Paragraph paragraphs = new Paragraph();
    BirthInfo ui;
    BirthInfo other;
    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
    if (chart.getType().isReturnChart && !settings.isCompareMode()) {
      ui = chart.getOtherBirthInfo();
      other = chart.getBirthInfo();
    } else {
      other = chart.getOtherBirthInfo();
      ui = chart.getBirthInfo();
    }

    // With no other birth info only one name is shown; otherwise it is "first - second".
    final String names = ui.getName() + (other == null? "" : " - " + other.getName());
    addLine(paragraphs, names, titleFont);
    document.add(paragraphs);

    chartPainter.setChartData(chart);
    Bitmap bitmap = (Bitmap) chartPainter.render(1500, 1500, 10, android.graphics.Color.BLACK);

    addImage(document, bitmap, 0.9f);
  }

  /**
   * Starts a new page that prints the chat in order. Messages from the client start a block in
   * headingFont, and every other message follows in captionFont.
   */
  public final void addChatSection(PdfWriter writer, Document document, Chat chat) throws DocumentException {
    document.newPage();

    Paragraph paragraphs = new Paragraph();
    List<ChatMessage> messages = new ArrayList<>(chat.getMessages());
    // The first message is skipped. The list is copied first so the chat itself is not changed,
    // and an empty message list makes this remove throw.
    messages.remove(0);
    for(ChatMessage message : messages) {
      if(message.fromClient) {
        addBlankLines(paragraphs, 2);
        addLine(paragraphs, wrapText(message.message, 112), headingFont);
      } else {
        addLine(paragraphs, wrapText(message.message, 112), captionFont);
      }
    }
    document.add(paragraphs);
  }

  /**
   * No newPage here, so the sorted elements follow the energy chart image on the same page. The
   * list is sorted in place using ReportElement's natural order.
   */
  public final void addSortedTable(PdfWriter writer, Document document, Chart chart) throws DocumentException {
    Paragraph paragraphs = new Paragraph();
    final List<ReportElement> reportElements = ReportElement.elementsData(chart);
    Collections.sort(reportElements);
    for(ReportElement element : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(element.title, 112), headingFont);
      addLine(paragraphs, wrapText(element.summary, 112), subtitleFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(element.text, 112), captionFont);
    }
    document.add(paragraphs);
  }

  /**
   * Starts a new page titled with the "type_energies" string and places a 1500×1500 energy bitmap
   * at 75 percent of the page width.
   */
  public final void addEnergyChart(PdfWriter writer, Document document, Chart chart) throws DocumentException {
    document.newPage();

    Paragraph paragraphs = new Paragraph();
    addLine(paragraphs, AppEnv.getInstance().getStringResource("type_energies"), titleFont);
    document.add(paragraphs);

    energyPainter.setModel(chart);
    Bitmap bitmap = (Bitmap) energyPainter.render(1500, 1500, 10);

    addImage(document, bitmap, 0.75f);
  }

  /**
   * Same layout as addAngelSection, but the elements come from the numerology data.
   */
  public final void addNumerologySection(PdfWriter writer, Document document, Chart chart) throws DocumentException {
    document.newPage();

    Paragraph paragraphs = new Paragraph();
    final List<ReportElement> reportElements = ReportElement.numerologyData(chart);
    for(ReportElement element : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(element.title, 112), headingFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(element.details, 112), captionFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, element.key, headingFont);
      addLine(paragraphs, wrapText(element.summary, 112), captionFont);
      addLine(paragraphs, wrapText(element.text, 112), captionFont);
    }
    document.add(paragraphs);
  }

    /**
     * Builds the chart and chat report. Like generateChartPdf it writes metadata and the cover
     * page first, then picks its sections from the chat and the chart type.
     */
    public byte[] generateChatPdf(Chart.ChartType chartType, Chat chat, BirthInfo birthInfo, BirthInfo otherBirthInfo) {
    Chart chart = Chart.create(chartType, birthInfo, otherBirthInfo);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    Document document = new Document(PageSize.A4);
    try {
      PdfWriter writer = PdfWriter.getInstance(document, outputStream);
      writer.setEncryption(null, null, -17, 1);
      document.open();

      addHeader(document, chart);
      addBirthDetails(document, chart);

      // A non-null chat takes priority over the chart type: only the chart drawing and the chat
      // are added.
      if(chat != null) {
        addChartSection(writer, document, chart);
        addChatSection(writer, document, chat);
      } else if(chart.getType() == Chart.ChartType.ANGELOLOGY){
        addAngelSection(writer, document, chart);
      } else if(chart.getType() == Chart.ChartType.NUMEROLOGY) {
        addNumerologySection(writer, document, chart);
      } else {
        addChartSection(writer, document, chart);
        addAspectSection(writer, document, chart);
        // Eclipse charts get only the chart drawing and aspects, with no energy chart or sorted
        // table.
        if(chartType != Chart.ChartType.ECLIPSES_INFLUENCES) {
          addEnergyChart(writer, document, chart);
          addSortedTable(writer, document, chart);
        }

        // Synastry repeats the four sections for a second chart with the birth infos swapped, so
        // each person's side is shown as the main one.
        if(chart.getType() == Chart.ChartType.SYNASTRY) {
          Chart second = Chart.create(chartType, otherBirthInfo, birthInfo);
          addChartSection(writer, document, second);
          addAspectSection(writer, document, second);

          addEnergyChart(writer, document, second);
          addSortedTable(writer, document, second);
        }
      }

      document.close();
    }
    catch (DocumentException exception) {
      Logger.error("PDFExporter", "Error generating pdf");
      throw new RuntimeException(exception);
    }
    return outputStream.toByteArray();
  }

  /**
   * Starts from the generic title for the type and adds suffixes. Transits by planet gets " - "
   * and the first planet's resource string. Eclipses get the second planet's "_ECLIPSE_title"
   * resource. Compare mode appends the "vs_NATAL" string after any of these.
   */
  public final String getChartTitle(Chart chart) {
    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
    Chart.ChartType type = chart.getType();
    String title =  ChartUtils.getChartTitle(type);
    if(type.equals(Chart.ChartType.TRANSITS_BY_PLANET)) {
      title += " - " + AppEnv.getInstance().getStringResource(settings.getFirstPlanet().name());
    }
    if(type.equals(Chart.ChartType.ECLIPSES_INFLUENCES)) {
      title += " - " + AppEnv.getInstance().getStringResource(settings.getSecondPlanet().name() + "_ECLIPSE_title");
    }
    if(settings.isCompareMode()) {
      title += " " + AppEnv.getInstance().getStringResource("vs_NATAL");
    }
    return title;
  }

  /**
   * Tracks free uses in preferences: "FI" holds the first-seen time, and "FI0" to "FI2" hold three
   * usage slots.
   */
  public static class UsageLimiter {

    /**
     * "FI" is read with the current time as default and written back, so the first call stores its
     * own time. Only on that call, and only when at least one chart exists, are the three slots
     * set to the same time.
     */
    public static void touchUsageStamp(Prefs prefs) {
      long now = System.currentTimeMillis();
      long startTime = prefs.getLong("FI", now);
      prefs.putLong("FI", startTime);
      if(now != startTime) {
        return;
      }
      if (AstroResourcesManager.countCharts() == 0) {
        return;
      }
      for (int i = 0; i < 3; i++) {
        prefs.putLong("FI" + i, now);
      }
    }

    /**
     * A slot counts as available when its stored value equals the current time; an unset slot
     * qualifies because the default is now. The first matching slot is written and true is
     * returned. When all three hold other values, the result is false.
     */
    public static boolean tryConsumeUsage(Prefs prefs) {
      touchUsageStamp(prefs);
      long now = System.currentTimeMillis();
      for(int i = 0; i < 3; i++) {
        if (prefs.getLong("FI" + i, now) == now) {
          prefs.putLong("FI" + i, now);
          return true;
        }
      }
      return false;
    }

    /**
     * A purchased product grants access without touching the usage slots; otherwise access depends
     * on tryConsumeUsage.
     */
    public static boolean canAccess(String product) {
      Prefs prefs = Prefs.getInstance();
      if (PurchasedProductsManager.isPurchased(product)) {
        return true;
      }

      return tryConsumeUsage(prefs);
    }
  }
}
