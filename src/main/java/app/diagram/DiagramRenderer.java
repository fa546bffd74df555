/*
 * Draws a chart's energy diagram: an aspect grid plus three bar charts for polarities, elements
 * and modalities, each in its own panel. render creates a canvas, calls computeLayout to set the
 * margin field m, the fontSize field and the four panel rectangles, and then hands one panel to
 * each drawing method. drawPolarities, drawElements and drawCrosses each turn an Ephemeris count
 * into name-keyed count and colour maps and pass them to drawBarChart. All methods share the four
 * paints created by initPaints in the constructor, so a Toolkit instance must already be installed
 * when the renderer is built.
 */
package app.diagram;

import app.core.AppEnv;
import app.core.Logger;
import app.diagram.AstroResourcesManager.AstroSettings;
import app.diagram.Ephemeris.ElementCount;
import app.diagram.ChartDrawer.Canvas;
import app.diagram.ChartDrawer.Paint;
import app.diagram.ChartDrawer.Paint.Style;
import app.diagram.Toolkit.Rect;
import astro.model.Aspect;
import astro.model.Chart;
import astro.model.Element;
import astro.model.Horoscope;
import astro.model.House.HouseNumber;
import astro.model.Modality;
import astro.model.Planet.PlanetType;
import astro.model.Sign.Polarity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiagramRenderer {
	public Chart model;
	public Paint linePaint;
	public Paint cellPaint;
	public Paint labelPaint;
	public Paint symbolPaint;
	/**
	 * Filled by computeLayout in the order grid, polarities, elements, crosses, which is the order
	 * render reads them.
	 */
	public Rect[] panels;
	/**
	 * Spacing used between bars and below them; set to twice the margin passed to computeLayout.
	 */
	public float m;

	/**
	 * Both set by computeLayout from the smaller usable side: gridStep is one twentieth and
	 * fontSize one fiftieth of it. drawBarChart uses fontSize to measure its labels.
	 */
	public int gridStep;
	public int fontSize;

	public DiagramRenderer() {
		initPaints();
	}

	/**
	 * Builds a square table whose first row and column hold the symbols of every planet or house
	 * that takes part in an aspect. Each aspect's symbol goes in the cell at its from-row and
	 * to-column. With three such bodies, the table has 4 columns and 4 rows, and cell (0,0) stays
	 * empty.
	 */
	public final void drawGrid(Canvas aCanvas, Rect aRect) {
		AstroSettings settings = AstroResourcesManager.getSettings();
		Set<String> keys = new HashSet<>();
		List<String> allKeys = new ArrayList<>();
		List<Aspect> aspectList = Ephemeris.getAspects(model);
		for (Aspect a : aspectList) {
			keys.add(a.getFrom().getLabel());
			keys.add(a.getTo().getLabel());
		}
		// Keys follow enum declaration order, planets before houses, so the table order does not
		// depend on the order of the aspects. The set removes duplicates.
		for (PlanetType t : PlanetType.values()) {
			if (keys.contains(t.name()))
				allKeys.add(t.name());
		}
		for (HouseNumber t : HouseNumber.values()) {
			if (keys.contains(t.name()))
				allKeys.add(t.name());
		}
		int columns = allKeys.size() + 1;
		int rows = allKeys.size() + 1;
		float colStep = aRect.getWidth() / columns;
		float rowStep = aRect.getHeight() / rows;

		float padding = 10;
		// Each cell is a step minus the padding, so the padding leaves a gap before every cell.
		float width = aRect.getWidth() / columns - padding;
		float height = aRect.getHeight() / rows - padding;
		// A local that hides the fontSize field: symbols fill four fifths of the smaller cell
		// side.
		float fontSize = Math.min(width, height) * 4 / 5;

		Modality mod;
		for (int col = 0; col < columns; col++) {
			for (int row = 0; row < rows; row++) {
				mod = Modality.FIXED;
				// The header row and column use the CARDINAL colour and all other cells use the
				// FIXED colour.
				if ((col == 0) || (row == 0)) {
					mod = Modality.CARDINAL;
				}
				cellPaint.setColor(settings.getForegroundColor(mod.name()));
				aCanvas.drawRect(aRect.left + col * colStep + padding, aRect.top + row * rowStep + padding, aRect.left + col * colStep + width + padding, aRect.top + row * rowStep + height + padding, cellPaint);
			}
		}
		symbolPaint.setTextSize(fontSize);
		// One symbol's measured box centres every symbol, so all symbols share the same offsets.
		Rect siz = symbolPaint.measureText(PlanetType.FORTUNE.symbol, (int) fontSize);
		float offX = (width - (siz.right - siz.left)) / 2;
		float offY = (height - (siz.bottom - siz.top)) / 2;

		String keyStr;
		String symbol;
		for (int col = 1; col < columns; col++) {
			keyStr = allKeys.get(col - 1);
			// A key that is not a PlanetType name makes valueOf throw, and the key is then read as
			// a HouseNumber. Every key came from one of these two enums.
			try {
				PlanetType v = PlanetType.valueOf(keyStr);
				symbol = v.symbol;
			} catch (Exception e) {
				HouseNumber v = HouseNumber.valueOf(keyStr);
				symbol = v.symbol;
			}
			symbolPaint.setColor(settings.getForegroundColor(keyStr));
			aCanvas.drawText(symbol, aRect.left + offX + col * colStep + padding, aRect.top + padding + height - offY, symbolPaint);
		}
		for (int row = 1; row < rows; row++) {
			keyStr = allKeys.get(row - 1);
			try {
				PlanetType v = PlanetType.valueOf(keyStr);
				symbol = v.symbol;
			} catch (Exception e) {
				HouseNumber v = HouseNumber.valueOf(keyStr);
				symbol = v.symbol;
			}
			symbolPaint.setColor(settings.getForegroundColor(keyStr));
			aCanvas.drawText(symbol, aRect.left + padding + offX, aRect.top + row * rowStep + padding + height - offY, symbolPaint);
		}

		// Draw aspects
		int row;
		int col;
		for (Aspect a : aspectList) {
			// Adding 1 skips the header row and column.
			row = allKeys.indexOf(a.getFrom().getLabel()) + 1;
			col = allKeys.indexOf(a.getTo().getLabel()) + 1;
			symbolPaint.setColor(settings.getForegroundColor(a.getType().name()));
			aCanvas.drawText(a.getType().symbol, aRect.left + col * colStep + padding + offX, aRect.top + row * rowStep + padding + height - offY, symbolPaint);
		}
		String pName = model.getBirthInfo().getName();
		// With no second person, both axes are labelled with the first person's name.
		String sName = model.getOtherBirthInfo() == null ? pName : model.getOtherBirthInfo().getName();
		Rect size = labelPaint.measureText(pName, (int) fontSize);
		aCanvas.drawText(pName, aRect.left + (aRect.getWidth() - size.getWidth()) / 2, aRect.top - padding, labelPaint);
		size = labelPaint.measureText(sName, (int) fontSize);
		aCanvas.drawDot(-90, aRect.getCenterY(), aRect.getCenterY());
		aCanvas.drawText(sName, aRect.left + (aRect.getHeight() - size.getWidth()) / 2, aRect.top + padding, labelPaint);
		aCanvas.drawDot(90, aRect.getCenterY(), aRect.getCenterY());
	}

	public final void drawBackground(Canvas canvas) {

	}

	/**
	 * Draws one bar per map entry, left to right in the map's insertion order, scaled so that the
	 * largest count fills the panel height minus 2*m. Bars are separated by m. For a panel 300
	 * wide with m=20 and three entries, each bar is (300-80)/3 = 73.33 wide. Bar 0 spans x 20 to
	 * 93.33 and bar 1 spans 113.33 to 186.67, relative to the left edge. Every key must also be
	 * present in aColors.
	 */
	public final void drawBarChart(Canvas aCanvas, Rect aRect, String aTitle, LinkedHashMap<String, Integer> aCount, LinkedHashMap<String, Integer> aColors) {
		float width = aRect.right - aRect.left;
		float colStep = m;
		float rowStep = m;
		float maxHeight = (aRect.bottom - aRect.top - 2 * m);
		float maxWidth = (width - m * (aCount.size() + 1)) / aCount.size();
		float barWidth = maxWidth;
		float labelShift;
		float barHeight;
		int maxVal = 0;
		for (int val : aCount.values()) {
			if (val > maxVal)
				maxVal = val;
		}
		int i = 0;
		Rect tmpSize;
		float x1, x2, y1, y2;
		for (String key : aCount.keySet()) {
			tmpSize = labelPaint.measureText(key, fontSize);
			// The top of a text box lies above the baseline, so its negation is the text height.
			// The text height moves each label below its bar.
			labelShift = -tmpSize.top;

			barHeight = (float) aCount.get(key) / maxVal * maxHeight;
			x1 = (i + 1) * colStep + i * barWidth + aRect.left;
			x2 = (i + 1) * (colStep + barWidth) + aRect.left;
			y1 = aRect.bottom - rowStep - barHeight;
			y2 = aRect.bottom - rowStep;
			if (y2 < y1) // To avoid an inverted rectangle
				y2 = y1;
			cellPaint.setColor(aColors.get(key));
			aCanvas.drawRect(x1, y1, x2, y2, cellPaint);
			aCanvas.drawText(key, x1 + (x2 - x1 - tmpSize.getWidth()) / 2, y2 + labelShift + 10, labelPaint);
			i++;
		}

	}

	/**
	 * Returns null when there is no chart or no horoscope. Otherwise it returns whatever the
	 * canvas produces.
	 */
	public Object render(int aWidth, int aHeight, final int aMargin) {

		if ((model == null) || (model.getHoroscope() == null))
			return null;

		Canvas canvas = Toolkit.getInstance().createCanvas(aWidth, aHeight);
		// Must run before any drawing, because panels, m and fontSize are only set here.
		computeLayout(aWidth, aHeight, aMargin);
		drawBackground(canvas);
		AstroSettings settings = AstroResourcesManager.getSettings();
		// Two-chart types and first runs show the other horoscope when there is one; otherwise the
		// chart's own horoscope feeds the bar charts.
		Horoscope horoscope = (model.getType().needsTwoCharts || settings.isCompareMode()) && model.getOtherHoroscope() != null ? model.getOtherHoroscope() : model.getHoroscope();
		drawGrid(canvas, panels[0]);
		drawPolarities(canvas, panels[1], horoscope);
		drawElements(canvas, panels[2], horoscope);
		drawCrosses(canvas, panels[3], horoscope);

		return canvas.getResult();
	}

	/**
	 * Counts per modality in enum order. Localised names are the keys, and colours are looked up
	 * by enum name.
	 */
	public final void drawCrosses(Canvas aCanvas, Rect aRect, Horoscope aHoroscope) {
		Logger.debug("Energies", "Drawing crosses");
		Map<Modality, Integer> result = Ephemeris.countModalities(aHoroscope);
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
		LinkedHashMap<String, Integer> colors = new LinkedHashMap<>();
		for (Modality md : Modality.values()) {
			String name = AppEnv.getInstance().getStringResource(md.name());
			counts.put(name, result.get(md));
			colors.put(name, AstroResourcesManager.getSettings().getForegroundColor(md.name()));
		}
		drawBarChart(aCanvas, aRect, "Crosses", counts, colors);
	}

	public final void drawElements(Canvas aCanvas, Rect aRect, Horoscope aHoroscope) {
		Logger.debug("Energies", "Drawing elements");
		Map<Element, ElementCount> result = Ephemeris.getElements(aHoroscope);
		LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
		LinkedHashMap<String, Integer> colors = new LinkedHashMap<>();
		for (Element md : Element.values()) {
			String name = AppEnv.getInstance().getStringResource(md.name());
			// Reads count straight from each element's entry, so Ephemeris.getElements has to
			// return an entry for every Element.
			ElementCount counter = result.get(md);
			counts.put(name, counter.count);
			colors.put(name, AstroResourcesManager.getSettings().getForegroundColor(md.name()));
		}
		drawBarChart(aCanvas, aRect, "Elements", counts, colors);
	}

	public final void drawPolarities(Canvas aCanvas, Rect aRect, Horoscope aHoroscope) {
		Map<Polarity, Integer> counts = Ephemeris.countPolarities(aHoroscope);
		LinkedHashMap<String, Integer> counts1 = new LinkedHashMap<>();
		LinkedHashMap<String, Integer> colors = new LinkedHashMap<>();
		for (Polarity p : Polarity.values()) {
			String name = AppEnv.getInstance().getStringResource(p.name());
			counts1.put(name, counts.get(p));
			colors.put(name, AstroResourcesManager.getSettings().getForegroundColor(p.name()));
		}
		drawBarChart(aCanvas, aRect, "Polarities", counts1, colors);
	}

	/**
	 * cellPaint gets no colour here, because drawGrid and drawBarChart set a colour before each
	 * fill. labelPaint and linePaint use the COLOR_LINES foreground colour.
	 */
	public final void initPaints() {
		AstroSettings settings = AstroResourcesManager.getSettings();
		int color = AstroResourcesManager.getSettings().getForegroundColor("COLOR_LINES");
		linePaint = Toolkit.getInstance().createPaint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(color);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeWidth(0);

		cellPaint = Toolkit.getInstance().createPaint();
		cellPaint.setAntiAlias(true);
		cellPaint.setStyle(Style.FILL_AND_STROKE);
		cellPaint.setStrokeWidth(1);

		cellPaint.setShadow(20, 1, 1, color);

		labelPaint = Toolkit.getInstance().createPaint();
		labelPaint.setStyle(Style.FILL_AND_STROKE);
		labelPaint.setColor(AstroResourcesManager.getSettings().getForegroundColor("COLOR_LINES"));
		labelPaint.setShadow(1, 1.5f, 2, -1);

		symbolPaint = Toolkit.getInstance().createPaint();
		// Symbols are drawn with this font so that the enum symbol strings show up as glyphs.
		symbolPaint.setTypeface("astrofont.ttf");
		symbolPaint.setStyle(Style.FILL_AND_STROKE);
		symbolPaint.setShadow(1, 1.5f, 2, settings.getForegroundColor("COLOR_SHADOWS"));
	}

	/**
	 * Splits the square of side min(width, height) minus m into four panels around a vertical
	 * split at two thirds of that side and a horizontal split at half. With 800x600 and margin 10,
	 * m=20 and min=580, so gridStep=29 and fontSize=11. The split falls at 386.67, and the
	 * top-left panel is (100, 80, 346.67, 230).
	 */
	public final void computeLayout(int aWidth, int aHeight, final int aMargin) {
		m = aMargin * 2;

		float min = Math.min(aWidth - m, aHeight - m);
		int size = (int) min;
		gridStep = size / 20;
		fontSize = size / 50;

		float w = min * 2 / 3;
		
		panels = new Rect[4];
		int i = 0;
		Rect r;
		
		// Top left
		r = new Rect(m * 5, m * 4, w - 2 * m, min / 2 - 3 * m);
		panels[i++] = r;

		// Bottom right
		r = new Rect(w - m, min / 2 + m, min - m * 5 , min - m);
		panels[i++] = r;

		// Bottom left
		r = new Rect(m * 4, min / 2 + m, w - 3 * m , min - m);
		panels[i++] = r;

		// Top right
		r = new Rect(w + m, m, min - m * 2, min / 2 - m);
		panels[i++] = r;
	}

	public void setModel(Chart aChart) {
		model = aChart;
	}

}
