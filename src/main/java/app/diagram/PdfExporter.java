package app.diagram;

import android.graphics.Bitmap;

import astro.model.Chart;
import com.lorvezo.model.BirthInfo;
import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;

import h7.h0_2;
import h7.j0_2;
import h7.p_2;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import n7.s3_2;

import app.chart.ChartUtils;
import app.core.AppEnv;
import app.core.Logger;
import app.core.Prefs;
import app.core.StringUtils;

public class PdfExporter {

  public static p_2 titleFont;
  public static p_2 headingFont;
  public static p_2 subtitleFont;
  public static p_2 bodyFont;
  public static p_2 noteFont;
  public static p_2 captionFont;

  public ChartDrawer chartPainter = new ChartDrawer();

  public DiagramRenderer energyPainter = new DiagramRenderer();

  static {
    titleFont = new p_2(p_2.b_2.HELVETICA, 20, 1);
    headingFont = new p_2(p_2.b_2.HELVETICA, 18, 1);
    subtitleFont = new p_2(p_2.b_2.HELVETICA, 14, 1);
    bodyFont = new p_2(p_2.b_2.HELVETICA, 14, 0);
    noteFont = new p_2(p_2.b_2.HELVETICA, 12, 0);
    captionFont = new p_2(p_2.b_2.HELVETICA, 10, 0);
  }

  public static String wrapText(String text, int width) {
    StringBuilder builder = new StringBuilder();
    for (final String s : text.split(Pattern.quote("\n"))) {
      builder.append(wrapLine(s, width));
    }
    return builder.toString();
  }

  public static String wrapLine(String line, int width) {
    if(line.length() == 0) return "\n";
    if(line.length() <= width) return line + '\n';

    String[] words = line.split(" ");
    StringBuilder allLines = new StringBuilder();
    StringBuilder trimmedLine = new StringBuilder();
    for(String word: words) {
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
    allLines.append("\n");
    return allLines.toString();
  }

  public final void addBlankLines(h7.i0_2 paragraphs, int count) {
    for(int i = 0; i < count; i++){
      addLine(paragraphs, " ", bodyFont);
    }
  }

  public final void addImage(h7.k_2 document, Bitmap bitmap, float width) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 95, byteArrayOutputStream);
    byte[] byteArray = byteArrayOutputStream.toByteArray();
    try {
    float docWidth = document.w().N();
    h7.s_2 image = h7.s_2.u0(byteArray);
    image.Z0(width * docWidth / bitmap.getWidth() * 100.0F);
    image.d1((docWidth - image.B0()) / 2, image.b0());
    document.d(image);
  }
  catch (Exception ex) {
    Logger.error("PDFExporter", "Error adding image");
  }
}

  public final void addHeader(h7.k_2 document, Chart chart) {
    AppEnv appEnv = AppEnv.getInstance();
    document.t(getChartTitle(chart));
    document.s(chart.getBirthInfo().getName());
    if(chart.getBirthInfo().getCity() != null)
      document.q(chart.getBirthInfo().getCity().getName());
    document.h(appEnv.getAppName());
    document.o(appEnv.getString("rate_me_email_to"));
  }

  public final void addLine(h7.i0_2 paragraphs, String text, p_2 font) {
    h7.i0_2 chunk = new h7.i0_2(text, font);
    chunk.S(3);
    paragraphs.add(chunk);
  }

  public final void addBirthDetails(h7.k_2 document, Chart chart) throws h7.l_2 {
    AppEnv appEnv = AppEnv.getInstance();
    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();

    BirthInfo birthInfo;
    boolean isUncertain;
    BirthInfo secondBirthInfo;

    Chart.ChartType type = chart.getType();
    if (type.isReturnChart && !settings.isFirstRun()) {
      birthInfo = chart.getOtherBirthInfo();
      isUncertain = BirthInfo.isUnknown12Time(chart.getOtherBirthInfo());
      secondBirthInfo = chart.getBirthInfo();
    } else {
      birthInfo = chart.getBirthInfo();
      isUncertain = BirthInfo.isUnknown12Time(chart.getBirthInfo());
      secondBirthInfo = chart.getOtherBirthInfo();
    }
    h7.i0_2 paragraphs = new h7.i0_2();
    addBlankLines(paragraphs, 1);
    addLine(paragraphs, birthInfo.getName(), titleFont);
    addBlankLines(paragraphs, 1);
    Calendar mainCalendar = birthInfo.computeUIDate();
    DateFormat formatter = isUncertain? ReportElement.dateFormat : ReportElement.dateTimeFormat;
    addLine(paragraphs, StringUtils.normalizeDate(formatter.format(mainCalendar.getTime())) + (isUncertain ? " " + appEnv.getString("unknown_hour") : ""), bodyFont);
    if (birthInfo.getCity() != null) {
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, birthInfo.getCity().getName(), bodyFont);
    }
    addBlankLines(paragraphs, 2);

    if (type == Chart.ChartType.TRANSITS ||
            type == Chart.ChartType.LIFE_EVENTS ||
            type == Chart.ChartType.MOON_RETURN ||
            settings.isFirstRun() ||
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
    if (type == Chart.ChartType.ASTRO_CARTOGRAPHY) {
      addLine(paragraphs, secondBirthInfo.getCity().getName(), subtitleFont);
    }
    if(type != Chart.ChartType.NUMEROLOGY && type != Chart.ChartType.ANGELOLOGY) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, AppEnv.getInstance().getString(settings.getCurrentSearchQuery()), subtitleFont);
    }

    addBlankLines(paragraphs, 6);

    addLine(paragraphs, appEnv.getAppName(), subtitleFont);
    addBlankLines(paragraphs, 1);
    addLine(paragraphs, appEnv.getCopyright(), noteFont);
    addBlankLines(paragraphs, 2);

    j0_2 links = new j0_2();
    String link1 = appEnv.getString("download_speechy");
    String phrase1 = appEnv.getString("download_speechy_rationale");
    h7.h_2 anchor = new h7.h_2(link1);
    anchor.w(appEnv.getString("download_speechy_url"));
    links.add(anchor);
    // the rationale follows the link text, so its first line is shortened by the link's length
    links.u(wrapText(" " + phrase1, 112 - link1.length()));

    document.d(paragraphs);
    document.d(links);
  }

  public final void addAngelSection(s3_2 writer, h7.k_2 document, Chart chart) throws h7.l_2 {
    document.b();

    h7.i0_2 paragraphs = new h7.i0_2();
    final List<ReportElement> reportElements = ReportElement.angelologyData(chart);
    for(ReportElement aspect : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(aspect.b, 112), headingFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(aspect.d, 112), captionFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, aspect.a, headingFont);
      addLine(paragraphs, wrapText(aspect.c, 112), captionFont);
      addLine(paragraphs, wrapText(aspect.e, 112), captionFont);
    }
    document.d(paragraphs);
  }

  public byte[] generateChartPdf(Chart.ChartType chartType, BirthInfo birthInfo, BirthInfo otherBirthInfo, Bitmap chartImage, Map<String, AstroCartography.PlanetLine> astroCartographyData) {
    Chart chart = Chart.create(chartType, birthInfo, otherBirthInfo);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    h7.k_2 document = new h7.k_2(h0_2.a);
    try {
      s3_2 writer = s3_2.h0(document, outputStream);
      writer.K0(null, null, -17, 1);
      document.a();

      addHeader(document, chart);
      addBirthDetails(document, chart);

      addChartImage(writer, document, chart, chartImage);
      addEnergySection(writer, document, chart, astroCartographyData);
      document.close();
    }
    catch (h7.l_2 exception) {
      Logger.error("PDFExporter", "Error generating pdf");
      throw new RuntimeException(exception);
    }
    return outputStream.toByteArray();
  }

  public final void addEnergySection(s3_2 writer, h7.k_2 document, Chart chart, Map<String, AstroCartography.PlanetLine> astroCartographyData) throws h7.l_2 {
    document.b();

    h7.i0_2 paragraphs = new h7.i0_2();
    final List<ReportElement> reportElements = ReportElement.astrocartographyData(chart, astroCartographyData);
    for(ReportElement element : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(element.b, 112), headingFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(element.d, 112), captionFont);
      addLine(paragraphs, wrapText(element.c, 112), captionFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(element.e, 112), captionFont);
    }
    document.d(paragraphs);
  }

  public final void addChartImage(s3_2 writer, h7.k_2 document, Chart chart, Bitmap chartImage) throws h7.l_2 {
    document.b();
    addImage(document, chartImage, 0.75f);
  }

  public final void addAspectSection(s3_2 writer, h7.k_2 document, Chart chart) throws h7.l_2 {
    document.b();

    h7.i0_2 paragraphs = new h7.i0_2();
    final List<ReportElement> reportElements = ReportElement.aspectsData(chart);
    for(ReportElement aspect : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(aspect.b, 112), headingFont);
      addLine(paragraphs, wrapText(aspect.c, 112), subtitleFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(aspect.e, 112), captionFont);
    }
    document.d(paragraphs);
  }

  public final void addChartSection(s3_2 writer, h7.k_2 document, Chart chart) throws h7.l_2 {
    document.b();

    h7.i0_2 paragraphs = new h7.i0_2();
    BirthInfo ui;
    BirthInfo other;
    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
    if (chart.getType().isReturnChart && !settings.isFirstRun()) {
      ui = chart.getOtherBirthInfo();
      other = chart.getBirthInfo();
    } else {
      other = chart.getOtherBirthInfo();
      ui = chart.getBirthInfo();
    }

    final String names = ui.getName() + (other == null? "" : " - " + other.getName());
    addLine(paragraphs, names, titleFont);
    document.d(paragraphs);

    chartPainter.setChartData(chart);
    Bitmap bitmap = (Bitmap) chartPainter.render(1500, 1500, 10, android.graphics.Color.BLACK);

    addImage(document, bitmap, 0.9f);
  }

  public final void addChatSection(s3_2 writer, h7.k_2 document, Chat chat) throws h7.l_2 {
    document.b();

    h7.i0_2 paragraphs = new h7.i0_2();
    List<ChatMessage> messages = new ArrayList<>(chat.getMessages());
    messages.remove(0);
    for(ChatMessage message : messages) {
      if(message.fromClient) {
        addBlankLines(paragraphs, 2);
        addLine(paragraphs, wrapText(message.message, 112), headingFont);
      } else {
        addLine(paragraphs, wrapText(message.message, 112), captionFont);
      }
    }
    document.d(paragraphs);
  }

  public final void addSortedTable(s3_2 writer, h7.k_2 document, Chart chart) throws h7.l_2 {
    h7.i0_2 paragraphs = new h7.i0_2();
    final List<ReportElement> reportElements = ReportElement.elementsData(chart);
    Collections.sort(reportElements);
    for(ReportElement element : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(element.b, 112), headingFont);
      addLine(paragraphs, wrapText(element.c, 112), subtitleFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(element.e, 112), captionFont);
    }
    document.d(paragraphs);
  }

  public final void addEnergyChart(s3_2 writer, h7.k_2 document, Chart chart) throws h7.l_2 {
    document.b();

    h7.i0_2 paragraphs = new h7.i0_2();
    addLine(paragraphs, AppEnv.getInstance().getString("type_energies"), titleFont);
    document.d(paragraphs);

    energyPainter.setModel(chart);
    Bitmap bitmap = (Bitmap) energyPainter.render(1500, 1500, 10);

    addImage(document, bitmap, 0.75f);
  }

  public final void addNumerologySection(s3_2 writer, h7.k_2 document, Chart chart) throws h7.l_2 {
    document.b();

    h7.i0_2 paragraphs = new h7.i0_2();
    final List<ReportElement> reportElements = ReportElement.numerologyData(chart);
    for(ReportElement element : reportElements) {
      addBlankLines(paragraphs, 2);
      addLine(paragraphs, wrapText(element.b, 112), headingFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, wrapText(element.d, 112), captionFont);
      addBlankLines(paragraphs, 1);
      addLine(paragraphs, element.a, headingFont);
      addLine(paragraphs, wrapText(element.c, 112), captionFont);
      addLine(paragraphs, wrapText(element.e, 112), captionFont);
    }
    document.d(paragraphs);
  }

    public byte[] generateChatPdf(Chart.ChartType chartType, Chat chat, BirthInfo birthInfo, BirthInfo otherBirthInfo) {
    Chart chart = Chart.create(chartType, birthInfo, otherBirthInfo);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    h7.k_2 document = new h7.k_2(h0_2.a);
    try {
      s3_2 writer = s3_2.h0(document, outputStream);
      writer.K0(null, null, -17, 1);
      document.a();

      addHeader(document, chart);
      addBirthDetails(document, chart);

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
        if(chartType != Chart.ChartType.ECLIPSES_INFLUENCES) {
          addEnergyChart(writer, document, chart);
          addSortedTable(writer, document, chart);
        }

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
    catch (h7.l_2 exception) {
      Logger.error("PDFExporter", "Error generating pdf");
      throw new RuntimeException(exception);
    }
    return outputStream.toByteArray();
  }

  public final String getChartTitle(Chart chart) {
    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
    Chart.ChartType type = chart.getType();
    String title =  ChartUtils.getChartTitle(type);
    if(type.equals(Chart.ChartType.TRANSITS_BY_PLANET)) {
      title += " - " + AppEnv.getInstance().getString(settings.getFirstPlanet().name());
    }
    if(type.equals(Chart.ChartType.ECLIPSES_INFLUENCES)) {
      title += " - " + AppEnv.getInstance().getString(settings.getSecondPlanet().name() + "_ECLIPSE_title");
    }
    if(settings.isFirstRun()) {
      title += " " + AppEnv.getInstance().getString("vs_NATAL");
    }
    return title;
  }

  public static class UsageLimiter {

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

    public static boolean canAccess(String product) {
      Prefs prefs = Prefs.getInstance();
      if (PurchasedProductsManager.isPurchased(product)) {
        return true;
      }

      return tryConsumeUsage(prefs);
    }
  }
}
