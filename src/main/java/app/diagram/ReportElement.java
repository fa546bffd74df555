/*
 * Turns computed astrological charts into lists of ReportElement rows, each holding a display key,
 * title, summary, details and an ordered set of tags. Each builder reads the chart's horoscopes,
 * birth info and Ephemeris results and formats text through resource lookups. It also fills tags
 * whose names are entry names in the interpretation archive. Most builders end with
 * loadInterpretations, which opens that archive once into a shared static field and fills each
 * row's text from the entries its tags name. Rows are ordered through addSortKey and compareTo,
 * and chartDescription walks houses, planets and aspects the same way but joins them into one
 * string.
 */
package app.diagram;

import astro.model.AngelOfDay;
import astro.model.Aspect;
import astro.model.AspectType;
import astro.model.Chart;
import astro.model.Chart.ChartType;
import astro.model.Element;
import astro.model.Horoscope;
import astro.model.House;
import astro.model.House.HouseNumber;
import astro.model.MoonPhaseEvent;
import astro.model.Numerology;
import astro.model.Planet;
import astro.model.Planet.PlanetType;
import astro.model.PlanetSeparation;
import astro.model.Point;
import astro.model.Sign;

import app.chart.ChartUtils;
import app.core.AppEnv;
import app.core.Logger;
import app.core.StringUtils;
import app.core.ZipUtil;

import remote.model.RemoteBinaryModel;

import com.lorvezo.model.BirthInfo;
import com.meltetro.astronobel.R;
import com.meltetro.astronobel.view.CityPickerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One displayable report row. Builders fill its fields directly, loadInterpretations fills text
 * from its tags, and sorting uses the sortKeys list.
 */
public class ReportElement implements Comparable<ReportElement>
{
	/**
	 * Shared formatters built with the default locale when the class loads; "hh" with "a" gives a
	 * 12-hour clock with an AM/PM marker. Their output is passed through StringUtils.normalizeDate
	 * before display.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy. hh:mm a");
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
	public static SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy");

	/**
	 * Short symbol or code shown beside the row, such as a planet symbol, a house symbol, a
	 * reduced numerology value or an empty string for angel rows.
	 */
	public String key;
	public String title;
	public String summary;
	public String details;
	/**
	 * Insertion-ordered so interpretation texts are joined in the order tags were added, and so
	 * the tag right after "SIGN_DECAN" can be found. Re-adding an existing tag keeps its earlier
	 * position.
	 */
	public Set<String> tags = new LinkedHashSet<>();
	/**
	 * Compared position by position in compareTo. Values at the same index must be of one mutually
	 * comparable type (Integer, Double, Long or Date as used here).
	 */
	public List<Comparable> sortKeys = new ArrayList<>();
	/**
	 * Interpretation text joined from archive entries. It stays null when the archive could not be
	 * opened, and is empty when no entry matched.
	 */
	public String text;
	/**
	 * Chart point (planet or house) this row describes; aspectsData uses it to find aspects. It is
	 * left null for rows that are not tied to a point.
	 */
	public Point point;
	/**
	 * Set for the horoscope summary row, and in aspectsData when the chart has a selected point or
	 * is an eclipse-influence chart.
	 */
	public boolean selected;

	public void addSortKey(Comparable key)
	{
		sortKeys.add(key);
	}

	/**
	 * Lexicographic order over sortKeys: the first differing key decides. Example: keys [0, dateA]
	 * against [1, dateB] gives a negative result without looking at the dates. The other element
	 * must have at least as many keys as this one. If this one has fewer keys and they all match,
	 * the result is 0.
	 */
	@Override
	public int compareTo(ReportElement other)
	{
		for (int i = 0; i < sortKeys.size(); i++)
		{
			int diff = sortKeys.get(i).compareTo(other.sortKeys.get(i));
			if (diff != 0)
				return diff;
		}
		return 0;
	}

	/**
	 * Lazily created by loadInterpretations and shared by every builder. Once it is set it is
	 * never reset here.
	 */
	public static RemoteBinaryModel interpretations;

	/**
	 * Builds a single summary row whose tags gather every visible planet's sign and aspects in the
	 * chart's second horoscope. The interpretations of all of them end up concatenated in that one
	 * row's text.
	 */
	public static List<ReportElement> planetsData(Chart chart)
	{
		Logger.info("ReportElement", "Producing planets texts data");
		List<ReportElement> result = new ArrayList<>();
		Horoscope horoscope = chart.getOtherHoroscope();
		boolean unknownTime = ChartDrawer.isTimeUnknown(chart);
		String prefix = ChartType.TRANSITS + "_";
		BirthInfo otherBirthInfo = chart.getOtherBirthInfo();
		BirthInfo birthInfo = chart.getBirthInfo();
		// Only used for the details line, formatted as the other birth info's local UI time.
		Date gmtDate = otherBirthInfo.computeUIDate().getTime();
		// Aspects are computed once for the whole chart and then filtered per planet through
		// aspectsOf.
		Set<String> visiblePlanets = Ephemeris.getVisiblePlanetNames(chart.getType());

		// calculate all aspects at once and store as tags
		List<Aspect> aspects = Ephemeris.getAspects(chart);

		ReportElement horoscopeInfo = new ReportElement();
		// "<" is the shown key of the summary row; with one row, the sort at the end leaves the
		// order unchanged.
		horoscopeInfo.key = "<";
		horoscopeInfo.title = resText(R.string.Chart_HOROSCOPE);
		horoscopeInfo.summary = birthInfo.getName();
		horoscopeInfo.details = StringUtils.normalizeDate(dateTimeFormat.format(gmtDate));
		horoscopeInfo.selected = true;
		result.add(horoscopeInfo);

		for (String planetName : visiblePlanets)
		{
			Planet p = horoscope.getPlanetByType(PlanetType.valueOf(planetName));
			String signName = p.getSign().name();
			// Tag such as "<planet>_<sign>", built from enum names, so it matches an archive entry
			// named after the planet in that sign.
			horoscopeInfo.tags.add(planetName + "_" + signName);

			List<Aspect> planetAspects = aspectsOf(aspects, p);
			for (Aspect a : planetAspects)
			{
				String other = a.getFrom().getLabel();
				String me = a.getTo().getLabel();

				// The from/to labels are taken as the aspect stores them, so "other" may be this
				// planet itself when it is the aspect's source.
				horoscopeInfo.tags.add("ASPECT_" + other);
				horoscopeInfo.tags.add(prefix + other + "_" + me + "_" + a.getType().name());
				// House tags are only added when the birth time is known, because houses depend on
				// the exact time; non-planet targets (houses) get no house tag.
				if (a.getTo() instanceof Planet && !unknownTime)
				{
					Planet ps = (Planet) a.getTo();
					horoscopeInfo.tags.add(prefix + other + "_" + me + "_HOUSE" + ps.getHouse());
				}
			}
		}
		loadInterpretations(result);
		Collections.sort(result);
		return result;
	}


	/**
	 * Produces two pairs of rows, one pair for the birth date and one for now. In each pair the
	 * first row is the weekday angel from numerology and the second is the angel of the Sun's
	 * decan in that day's horoscope.
	 */
	public static List<ReportElement> angelologyData(Chart chart)
	{
		Logger.info("ReportElement", "Producing angelology data");
		AppEnv env = AppEnv.getInstance();
		List<ReportElement> result = new ArrayList<>();
		Calendar now = Calendar.getInstance();
		// dates, titles and horoscopes are parallel lists: index 0 is the person's birth, index 1
		// is today. The loop relies on all three having the same length.
		List<Calendar> dates = Arrays.asList(
				chart.getBirthInfo().getGMTDate(),
				now
		);
		List<String> titles = Arrays.asList(
				chart.getBirthInfo().getName().split(" ")[0],
				env.getStringResource("today")
		);

		// Copies the birth info (same place) and moves it to now, so calculateHoroscope gives
		// today's sky without changing the chart's own birth info.
		BirthInfo birthInfo = new BirthInfo(chart.getBirthInfo());
		birthInfo.setGMTDate(now);

		List<Horoscope> horoscopes = Arrays.asList(
				chart.getHoroscope(),
				Ephemeris.calculateHoroscope(birthInfo)
		);

		for (int i = 0; i < dates.size(); i++)
		{
			Calendar day = dates.get(i);
			AngelOfDay angelOfDay = Numerology.getAngelOfDay(day);

			ReportElement angelNumerology = new ReportElement();
			angelNumerology.key = "";
			angelNumerology.title = String.format(env.getStringResource("archangel"), titles.get(i));
			angelNumerology.summary = env.getStringResource(angelOfDay.name());
			// The details line names the weekday in the default locale, since the weekday is what
			// the angel is derived from.
			angelNumerology.details = String.format(env.getStringResource("calculated_from"), day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
			angelNumerology.tags.add(angelOfDay.name());
			result.add(angelNumerology);

			// Get Decan and print its angel
			Horoscope horoscope = horoscopes.get(i);
			Planet sun = horoscope.getPlanetByType(PlanetType.SUN);
			// Position modulo 30 gives the degree within the sign; e.g. an ecliptic longitude of
			// 245.5 becomes 5.5 degrees into its sign.
			final String sunData = env.getStringResource(PlanetType.SUN.name()) + " " + String.format(resText(R.string.current_transit_aspect_sign), env.getStringResource(sun.getSign().name()),
					Ephemeris.formatDegree(sun.getPosition() % 30));
			// The decan index picks the resource "ANGELS_<index>" and the tag "ANGEL_<index>", so
			// summary text and interpretation share the same number.
			int decan = Numerology.getDecanIndex(sun);

			ReportElement angel = new ReportElement();
			angel.key = "";
			angel.title = String.format(env.getStringResource("angel"), titles.get(i));
			angel.summary = env.getStringResource("ANGELS_" + decan);
			angel.details = String.format(env.getStringResource("calculated_from"), sunData);
			angel.tags.add("ANGEL");
			angel.tags.add("ANGEL_" + decan);
			result.add(angel);
		}
		loadInterpretations(result);
		return result;
	}

	/**
	 * Builds one row per visible planet and, for charts with houses, one per house or angle. It
	 * then appends each row's aspects to its details and adds aspect tags, and for
	 * transits-by-planet charts it adds the transit rows of the chosen planet. Interpretations are
	 * loaded last so that every tag added along the way is covered.
	 */
	public static List<ReportElement> aspectsData(Chart chart)
	{
		Logger.info("ReportElement", "Producing aspects texts data");
		AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
		List<ReportElement> result = new ArrayList<>();
		ChartType type = chart.getType();
		// For two-chart types or compare mode the planets come from the second horoscope and house
		// positions are estimated against the first one.
		boolean otherPartner = type.needsTwoCharts || settings.isCompareMode();
		Horoscope horoscope = otherPartner ? chart.getOtherHoroscope() : chart.getHoroscope();
		boolean unknownTime = ChartDrawer.isTimeUnknown(chart);
		boolean isSynastry = type == ChartType.SYNASTRY;
		// Tag prefix: "SYNASTRY_" form for synastry, "TRANSITS_" form for transit chart types or
		// compare mode, otherwise none. It keeps transit and synastry readings apart from natal
		// ones in the archive.
		String prefix = isSynastry ? (ChartType.SYNASTRY + "_") : (isTransitChart(type) || settings.isCompareMode() ? ChartType.TRANSITS + "_" : "");
		// Infix marks planet tags of eclipse-influence charts ("EC") and composite charts (the
		// composite type's string plus an underscore) so they resolve to their own texts.
		String infix = chart.getType() == ChartType.ECLIPSES_INFLUENCES ? "EC" : chart.getType() == ChartType.COMPOSITE_CHART ? ChartType.COMPOSITE_CHART + "_" : "";
		BirthInfo otherBirthInfo = chart.getOtherBirthInfo();
		BirthInfo birthInfo = chart.getBirthInfo();
		BirthInfo info = otherPartner && otherBirthInfo != null ? otherBirthInfo : birthInfo;
		Date gmtDate = info.getGMTDate().getTime();
		// otherPerson labels the first chart when planets come from the second one; it is appended
		// to house and aspect descriptions through the "of" pattern.
		String otherPerson = otherPartner && otherBirthInfo != null ? ChartUtils.getChartTitle(ChartType.NATAL): "";
		// In Synastry we take first name of partner 1 as "other" person
		otherPerson = isSynastry ? birthInfo.getName().split(" ")[0] : otherPerson;
		// person labels the planets' owner: the full name for secondary progressions and the first
		// word of the name for other two-chart types. Return charts and compare mode replace it
		// with the chart title on the next line.
		String person = otherPartner && otherBirthInfo != null ?
				type == ChartType.SECONDARY_PROGRESSIONS ? otherBirthInfo.getName() : otherBirthInfo.getName().split(" ")[0] : "";
		person = type.isReturnChart || settings.isCompareMode() ? ChartUtils.getChartTitle(type) : person;

		String of = resText(R.string.of_info);

		Set<String> visiblePlanets = Ephemeris.getVisiblePlanetNames(type);
		// Iterating PlanetType.values() and filtering by name keeps enum order instead of the
		// set's order.
		for (PlanetType currentType : PlanetType.values())
			if (visiblePlanets.contains(currentType.name()))
			{
				ReportElement e = new ReportElement();

				Planet currentPlanet = horoscope.getPlanetByType(currentType);
				// When a point is selected on the chart, only that planet's row is produced.
				if (chart.getSelected() != null && !chart.getSelected().equals(currentPlanet))
					continue;
				e.selected = chart.getSelected() != null || chart.getType() == ChartType.ECLIPSES_INFLUENCES;
				String planetName = currentPlanet.getType().name();
				e.tags.add(infix + planetName);
				if (currentPlanet.isRetrograde())
					e.tags.add(planetName + "_R");
				e.point = currentPlanet;
				e.key = currentType.symbol;
				// 0 means no dignity; 1 to 4 select the "DIGNITY_n" text shown after the title and
				// used as a tag.
				int dignity = dignityIndex(currentPlanet);
				String dignityText = dignity == 0 ? "" : " " + translate("DIGNITY_" + dignity);
				e.title = translate(currentType.name()) + (currentPlanet.isRetrograde() ? " " + translate("RETROGRADE") : "") + dignityText;

				if (currentPlanet.getType() == PlanetType.MOON && type != ChartType.COMPOSITE_CHART)
				{
					// The phase is taken from the fourth event returned by getMoonPhases for the
					// chart date, so that list must hold at least four events. The phase name is
					// also a format pattern into which the Moon's name is inserted.
					String phase = Ephemeris.getMoonPhases(birthInfo, gmtDate.getTime(), 1).get(3).phase.name();
					e.tags.add(phase+"_"+ PlanetType.MOON.name());
					e.title = String.format(translate(phase), translate(PlanetType.MOON.name()))+dignityText;
					if (type == ChartType.TRANSITS)
					{
						Calendar today = Calendar.getInstance();
						today.setTimeInMillis(gmtDate.getTime());
						BirthInfo lunarReturn = Ephemeris.moonReturn(birthInfo, today.getTime());
						// toDays truncates, so a return 30 hours ago counts as 1 day. Zero selects
						// the "in lunar return" wording instead of the day count.
						long daysSinceReturn = TimeUnit.MILLISECONDS.toDays(today.getTimeInMillis() - lunarReturn.getGMTDate().getTimeInMillis());
						e.title += " " + String.format(resText(daysSinceReturn == 0 ? R.string.current_transit_in_lunar_return : R.string.current_transit_lunar_return), daysSinceReturn);
					}
				}

				// With a person label, natal-like charts read "<title> of <person>". Eclipse
				// influences replace the title completely, and other transit charts wrap it as
				// "transiting <title>".
				if (person.length() > 0)
				{
					if (!isTransitChart(type))
						e.title = String.format(of, e.title, person);
					else if (type == ChartType.ECLIPSES_INFLUENCES)
						e.title = translate(planetName+"_ECLIPSE_title");
					else
						e.title = String.format(resText(R.string.transiting), e.title);
				}

				// tags for texts
				// Add element
				String signName = currentPlanet.getSign().name();
				// The element tag is the only planet tag here that carries the prefix, giving e.g.
				// a transit-specific element reading.
				e.tags.add(prefix + planetName + "_" + currentPlanet.getSign().element.name());
				// Add dignity and debility
				if (dignity != 0)
					e.tags.add("DIGNITY_" + dignity);
				// Add Planet and sign
				e.tags.add(infix + planetName + "_" + signName);
				String signText = String.format(resText(R.string.current_transit_aspect_sign), translate(signName), Ephemeris.formatDegree(currentPlanet.getPosition() % 30));
				// For two-chart types the planet is placed into the first horoscope's houses, so
				// the house shown is where the second chart's planet falls in the first chart.
				Planet estimateHousePlanet = otherPartner ? Ephemeris.getPlanetInHouse(chart.getHoroscope(), currentPlanet) : currentPlanet;
				String houseText = String.format(resText(R.string.current_transit_aspect_house), estimateHousePlanet.getHouse());
				houseText = otherPartner ? String.format(of, houseText, otherPerson) : houseText;
				// With decans enabled, a differing decan sign adds "SIGN_DECAN" immediately before
				// the decan tag. loadInterpretations uses that order to rewrite sign names inside
				// the decan text.
				if (settings.isDecanIncluded())
				{
					String decan = Ephemeris.getDecanSign(currentPlanet).name();
					// When the decan sign equals the planet's sign the decan adds nothing new, so
					// neither tags nor text are added for it.
					if (!decan.equals(signName))
					{
						// add interpretation search key for decan
						e.tags.add("SIGN_DECAN");
						if (type == ChartType.COMPOSITE_CHART)
							e.tags.add(infix + planetName + "_" + decan);
						else
							e.tags.add(planetName + "_" + decan);
					}
					String decanText = String.format(resText(R.string.current_transit_decanate), translate(decan));
					String houseDecanateText = "";
					if (!unknownTime)
					{
						// House decans use the houses of whichever horoscope the planet was placed
						// in: its own for single charts and the first chart for two-chart types.
						int houseDecan = Ephemeris.getHouseDecan(estimateHousePlanet, !otherPartner ? horoscope.getHouseArray() : chart.getHoroscope().getHouseArray());
						e.tags.add(infix + planetName + "_" + "HOUSE"+ estimateHousePlanet.getHouse());
						e.tags.add("HOUSE_DECAN_" + houseDecan);
						houseDecanateText = "\n" + houseText + " " + String.format(resText(R.string.current_transit_decanate), translate("house_decanate_" + houseDecan));
					}
					e.summary = signText + (decan.equals(signName) ? "" : (" " + decanText)) + houseDecanateText;
				}
				else
				{
					String houseInfo = "";
					if (!unknownTime)
					{
						houseInfo = "\n" + houseText;
						e.tags.add(infix + planetName + "_" + "HOUSE"+ estimateHousePlanet.getHouse());
					}
					e.summary = signText + houseInfo;
				}

				// Adding additional information for special cases
				if (chart.getType() != ChartType.COMPOSITE_CHART)
				{
					// Moon phases
					if (currentPlanet.getType() == PlanetType.MOON)
					{
						// Only current-sky and Moon-return charts list phases. For a Moon return
						// the search starts one day after the chart date and the person label
						// becomes the first word of the first chart's name.
						List<MoonPhaseEvent> phases = null;
						String phasesPerson = otherPerson;
						// Phases are listed only for current sky and moon return charts
						if (type == ChartType.CURRENT_SKY || type == ChartType.CURRENT_SKY_WATCH)
						{
							phases = Ephemeris.getMoonPhases(birthInfo, gmtDate.getTime(), 1);
						}
						else if (type == ChartType.MOON_RETURN)
						{
							phases = Ephemeris.getPlanetPhases(otherBirthInfo, PlanetType.MOON, new Date(gmtDate.getTime() + TimeUnit.DAYS.toMillis(1)), 1);
							phasesPerson = birthInfo.getName().split(" ")[0];
						}
						if (phases != null)
							e.details = moonPhaseLines(chart, phases, phasesPerson) + "\n";
					}
					else
						if (currentPlanet.getType() == PlanetType.SATURN && type == ChartType.TRANSITS_BY_PLANET)
						{
							List<Sign> sadeSati = Ephemeris.getSadeSatiSigns(chart);
							// Expects getSadeSatiSigns to return at least three signs and shows
							// the first three.
							e.details = String.format(resText(R.string.sade_sati_signs), translate(sadeSati.get(0).name()), translate(sadeSati.get(1).name()), translate(sadeSati.get(2).name())) + "\n";
							e.tags.add("SADE_SATI");
						}
				}
				// North Lunar Node is forced to key 1 so it sorts near the start instead of at its
				// enum position; other planets use their ordinal.
				e.addSortKey(currentType == PlanetType.NORTH_LUNAR_NODE ? 1 : currentType.ordinal());
				result.add(e);
			}
		// houses
		if (!isTransitChart(type) && !unknownTime && type != ChartType.COMPOSITE_CHART && chart.getSelected() == null)
			for (HouseNumber number : HouseNumber.values())
			{
				ReportElement e = new ReportElement();
				House house =
						number == HouseNumber.ASC ? horoscope.getAscendant() :
								number == HouseNumber.IC ? horoscope.getImumCoeli() :
										number == HouseNumber.DESC ? horoscope.getDescendant() :
												number == HouseNumber.MC ? horoscope.getMidheaven() : horoscope.getHouseByNumber(number);
				if (((number == HouseNumber.I && horoscope.getAscendant().getPosition() == house.getPosition()) ||
						(number == HouseNumber.IV && horoscope.getImumCoeli().getPosition() == house.getPosition()) ||
						(number == HouseNumber.VII && horoscope.getDescendant().getPosition() == house.getPosition()) ||
						(number == HouseNumber.X && horoscope.getMidheaven().getPosition() == house.getPosition()))) continue;
				e.point = house;
				// IC and DESC show "4" and "7" as keys; the other rows use the symbol of their
				// house number.
				e.key = number.equals(HouseNumber.IC) ? "4" : number.equals(HouseNumber.DESC) ? "7" : house.getNumber().symbol;
				// Angles map to the house they open (1, 4, 7, 10). Other rows take their house
				// number's ordinal plus one, which also forms the "HOUSE<n>" tags and titles.
				int houseNumber =
						number == HouseNumber.ASC ? 1 :
								number == HouseNumber.IC ? 4 :
										number == HouseNumber.DESC ? 7 :
												number == HouseNumber.MC ? 10 :
														house.getNumber().ordinal() + 1;
				String houseStringName = number == HouseNumber.ASC ? HouseNumber.ASC.name() :
						number == HouseNumber.IC ? HouseNumber.IC.name() :
								number == HouseNumber.DESC ? HouseNumber.DESC.name() :
										number == HouseNumber.MC ? HouseNumber.MC.name() :
												("HOUSE" + houseNumber);
				if (person.length() == 0)
				{
					e.title = translate(houseStringName);
				}
				else
				{
					if (isTransitChart(type))
						e.title = String.format(resText(R.string.transiting), translate(houseStringName));
					else
						e.title = String.format(of, translate(houseStringName), person);
				}
				String signName = house.getSign().name();
				e.tags.add("HOUSE" + houseNumber);
				e.tags.add("HOUSE" + houseNumber + "_" + signName);
				String decanText = "";
				String decan = "";
				if (settings.isDecanIncluded())
				{
					decan = Ephemeris.getDecanSign(house).name();
					if (!decan.equals(signName))
					{
						// add interpretation search key for decan
						e.tags.add(prefix + "SIGN_DECAN");
						e.tags.add(prefix + "HOUSE" + houseNumber + "_" + decan);
					}

					decanText = String.format(resText(R.string.current_transit_decanate), translate(decan));
				}
				e.summary = String.format(resText(R.string.current_transit_aspect_sign),
						translate(signName), Ephemeris.formatDegree(house.getPosition() % 30)) +
						(decan.equals(signName) ? "" : (" " + decanText));
				int addOrder = number == HouseNumber.ASC || number == HouseNumber.I ? 0 :
						number == HouseNumber.MC ? 100 :
								number == HouseNumber.IC ? 101 :
										number == HouseNumber.DESC ? 102 :
												Integer.MAX_VALUE - HouseNumber.values().length + house.getNumber().ordinal();
				e.addSortKey(addOrder);
				result.add(e);
			}
		// calculate all aspects at once and store as tags
		List<Aspect> aspects = Ephemeris.getAspects(chart);
		// add aspects of planets/houses to their entries
		for (ReportElement e : result)
		{
			// Both planet and house rows are scanned, so an aspect between two shown points is
			// listed in both rows' details.
			List<Aspect> pointAspects = aspectsOf(aspects, e.point);
			for (Aspect a : pointAspects)
			{
				// The far end of the aspect, whichever side this row's point is on. me and him
				// keep the aspect's own from/to order for tag names.
				Point other = a.getFrom().equals(e.point) ? a.getTo() : a.getFrom();
				String me = a.getFrom().getLabel();
				String him = a.getTo().getLabel();
				String details = "";
				String which = "";
				if (other instanceof Planet)
				{
					Planet p = (Planet) other;
					which = translate(p.getType().name());
					details = String.format(resText(R.string.current_transit_aspect_sign), translate(p.getSign().name()), Ephemeris.formatDegree(p.getPosition() % 30));
					// A house of the other planet is added only when the birth time is known. An
					// aspect to a house with unknown time leaves which and details empty, but the
					// line is still appended.
					details += !unknownTime ? (", " + String.format(resText(R.string.current_transit_aspect_house), p.getHouse())) : "";
				}
				else if (!unknownTime)
				{
					House h = (House) other;
					which = translate(other.getLabel(), other.getLabel());
					details = String.format(resText(R.string.current_transit_aspect_sign), translate(h.getSign().name()), Ephemeris.formatDegree(h.getPosition() % 30));
				}
				if (!otherPerson.isEmpty())
					which = String.format(of, which, otherPerson);
				// Each aspect adds one line to details, after any phase or Sade Sati text already
				// there, separated by a newline.
				e.details = (e.details == null ? "" : e.details + "\n") + String.format(resText(R.string.current_transit_aspect),
						Ephemeris.formatDegree(a.getOrb()), translate(a.getType().name()), which) + " " + details;
				e.tags.add("ASPECT_" + e.point.getLabel());
				e.tags.add("ASPECT_" + a.getType().name());
				// Tag shape depends on chart type. Eclipse influences include the source sign,
				// composite charts use only source and sign, and natal-like charts add both
				// directions so either spelling finds the text. Transit and compare charts add
				// only the from-to spelling.
				if (type == ChartType.ECLIPSES_INFLUENCES)
					e.tags.add(prefix + infix + me + "_" + a.getFrom().getSign().name() + "_" + him + "_" + a.getType().name());
				else
					if (type == ChartType.COMPOSITE_CHART)
					{
						e.tags.add(prefix + infix + me + "_" + a.getFrom().getSign().name());
					}
					else
						if (!isTransitChart(type) && !settings.isCompareMode())
						{
							e.tags.add(prefix + me + "_" + him + "_" + a.getType().name());
							e.tags.add(prefix + him + "_" + me + "_" + a.getType().name());
						}
						else
							e.tags.add(prefix + me + "_" + him + "_" + a.getType().name());
				if (!(other instanceof Planet) && type == ChartType.TRANSITS_BY_PLANET)
				{	// aspects to houses are looked up without the transit prefix
					e.tags.remove(prefix + me + "_" + him + "_" + a.getType().name());
					e.tags.add(me + "_" + him + "_" + a.getType().name());
				}
			}
		}
		// Transit rows of the configured first planet are appended before loading interpretations
		// so their tags are read too; they carry their own day-based sort keys.
		if (type == ChartType.TRANSITS_BY_PLANET)
		{
			List<ReportElement> planetElements = transitsForPlanet(chart, AstroResourcesManager.getSettings().getFirstPlanet());
			result.addAll(planetElements);
		}
		loadInterpretations(result);
		return result;
	}

	/**
	 * Lists each visible planet line with its distance from the chart's city, sorted from nearest
	 * to farthest. The other birth info's city is used when a second chart exists.
	 */
	public static List<ReportElement> astrocartographyData(Chart chart, Map<String, AstroCartography.PlanetLine> lines)
	{
		Logger.info("ReportElement", "Producing astrocartography data");
		List<ReportElement> result = new ArrayList<>();
		BirthInfo info = chart.getOtherBirthInfo() != null ? chart.getOtherBirthInfo() : chart.getBirthInfo();
		if (info != null && info.getCity() != null)
		{
			for (String lineKey : lines.keySet())
			{
				AstroCartography.PlanetLine line = lines.get(lineKey);
				// Lines whose angle is hidden in the city picker are skipped before any distance
				// is computed.
				if (!CityPickerView.isLineVisible(line.house))
					continue;
				AstroCartography.LinePoint location = new AstroCartography.LinePoint();
				location.latitude = info.getCity().getLatitude();
				location.longitude = info.getCity().getLongitude();
				// distance from the chart city to the line in kilometers
				double distance = AstroCartography.minDistanceTo(location, line) / 1000.0;
				ReportElement element = new ReportElement();
				String planetName = line.planet.name();
				String angleName = toAngleType(line.house).name();
				String planetText = translate(planetName);
				String angleText = translate(angleName);
				element.key = line.planet.symbol;
				element.title = String.format(resText(R.string.astrocartography_line), planetText, angleText);
				element.summary = String.format(resText(R.string.astrocartography_distance), (int) distance,
						info.getCity().getName());
				// Influence strength by distance: under 200 km very strong, under 400 strong,
				// under 800 weak, otherwise very weak. E.g. 350 km gives "strong".
				element.details = resText(distance < 200.0 ? R.string.astrocartography_influence_very_strong
						: distance < 400.0 ? R.string.astrocartography_influence_strong
						: distance < 800.0 ? R.string.astrocartography_influence_weak
						: R.string.astrocartography_influence_very_weak);
				element.tags.add("CARTOGRAPHY_" + planetName + "_" + angleName);
				// Distance in kilometers, as a Double, is the only sort key, so Collections.sort
				// orders rows nearest first.
				element.addSortKey(distance);
				result.add(element);
			}
			Collections.sort(result);
			loadInterpretations(result);
			// keep at least 8 lines, drop the farther ones beyond 2400 km
			while (result.size() > 8 && result.get(result.size() - 1).sortKeys.get(0).compareTo(2400.0) > 0)
				result.remove(result.size() - 1);
			return result;
		}
		// Logged with a new exception for the stack trace; an empty list is returned.
		Logger.logException("ReportElement", "Skipping astrocartography, birth info or city is null", new RuntimeException());
		return result;
	}

	/**
	 * One row per element, with its point count in the title and the labels of the points in that
	 * element as the summary. The first horoscope is used unless the chart needs two charts or
	 * compare mode is on.
	 */
	public static List<ReportElement> elementsData(Chart chart)
	{
		Logger.info("ReportElement", "Producing elements texts data");
		AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
		List<ReportElement> result = new ArrayList<>();
		Map<Element, Ephemeris.ElementCount> elements = Ephemeris.getElements(!chart.getType().needsTwoCharts && !settings.isCompareMode() ? chart.getHoroscope() : chart.getOtherHoroscope());
		for (Element element : elements.keySet())
		{
			ReportElement e = new ReportElement();
			e.key = element.code;
			e.title = String.format(resText(R.string.current_element_total), translate(element.name()), elements.get(element).count);
			StringBuilder points = new StringBuilder();
			for (Point p : elements.get(element).points)
			{
				points.append(translate(p.getLabel()));
				points.append(". ");
			}
			e.summary = points.toString();
			// Every row gets the same key and no sort is applied, so rows keep the map's iteration
			// order.
			e.addSortKey(Integer.MAX_VALUE);
			e.tags.add(element.name());
			result.add(e);
		}
		loadInterpretations(result);
		return result;
	}

	/**
	 * Runs the lookup in two passes. The first loads each number type's text, whose first line
	 * becomes the title and whose rest becomes the details. The tags are then replaced by
	 * "<type>-<value>", and the second pass fills text with the reading for that specific number.
	 */
	public static List<ReportElement> numerologyData(Chart chart)
	{
		Logger.info("ReportElement", "Producing numerology data");
		AppEnv env = AppEnv.getInstance();
		List<ReportElement> result = new ArrayList<>();
		for (String numberType : Numerology.getAspects())
		{
			ReportElement e = new ReportElement();
			// The reduced value is both the shown key and the suffix of the second-pass tag, so it
			// must match the archive's entry naming.
			e.key = Numerology.computeReducedValue(numberType, chart.getBirthInfo());
			e.summary = String.format(env.getStringResource("calculated_from"), Numerology.computeRawValue(numberType, chart.getBirthInfo()));
			e.tags.add(numberType);
			// details temporarily holds the number type so the loop below can build the second tag
			// after text has been loaded.
			e.details = numberType;
			result.add(e);
		}
		loadInterpretations(result);
		// first line of the loaded text is the title, the rest is the details
		for (ReportElement e : result)
		{
			// Any type starting with "name" shares the "name-vibration" texts; e.g. a reduced
			// value "7" gives the tag "name-vibration-7".
			String textName = e.details.startsWith("name") ? "name-vibration" : e.details;
			// Without the archive there is no text to split (the rows keep their number and basis).
			if (e.text == null)
				continue;
			String firstLine = e.title = e.text.split("\n")[0];
			e.details = e.text.replace(firstLine, "").trim();
			e.tags.clear();
			e.tags.add(textName + "-" + e.key);
		}
		loadInterpretations(result);
		return result;
	}

	/**
	 * Renders one line per phase event: its local date and time, then the phase and the Moon's
	 * sign at that instant. Lines are joined with newlines and there is no trailing newline.
	 */
	public static String moonPhaseLines(Chart chart, List<MoonPhaseEvent> phases, String person)
	{
		StringBuilder s = new StringBuilder();
		for (MoonPhaseEvent p : phases)
		{
			Date time = new Date(p.timestamp);
			// A copy of the chart's birth info, moved to the event time, keeps the place and time
			// zone so the Moon's sign and local time are computed for that moment.
			BirthInfo galileo = new BirthInfo(chart.getBirthInfo());
			galileo.setGMTDate(time);
			Sign moonSign = Ephemeris.getPlanet(galileo, PlanetType.MOON).getSign();
			if (s.length() > 0)
				s.append("\n");
			Calendar localTime = galileo.computeUIDate();
			String phase = String.format(translate(p.phase.name()), translate(p.position.getType().name()));
			// Without a person the generic "planet in sign" wording is used; with a person the
			// personal wording puts the name first.
			String signPart = person.equals("") ? String.format(resText(R.string.planet_in_sign), phase + person, translate(moonSign.name())) :
					String.format(resText(R.string.personal_moon_in_sign), person, phase, translate(moonSign.name()));
			s.append(StringUtils.normalizeDate(dateTimeFormat.format(localTime.getTime()))).append(" ").append(signPart);
		}
		return s.toString();
	}

	/**
	 * Looks up an Android string resource by id through the app environment.
	 */
	public static String resText(int resource)
	{
		return AppEnv.getInstance().getStringById(resource);
	}

	/**
	 * Fills text for every element from the archive. Each tag's entry in the device language is
	 * preferred, and the English entry is used otherwise. Texts found are joined in tag order with
	 * blank lines between them, and tags with no entry add nothing.
	 */
	public static void loadInterpretations(List<ReportElement> elements)
	{
		if (interpretations == null)
		{
			try
			{
				// The archive name itself comes from a localized resource, so each language can
				// point to its own database file.
				String file = translate("astrodatabase");
				interpretations = new RemoteBinaryModel("astrology", file);
			}
			catch (Exception e)
			{
				// On failure the field stays null, elements keep their old text, and the next call
				// tries again.
				Logger.logException("ReportElement", "Could not load interpretation files.", e);
			}
		}
		if (interpretations == null) return;
		String language = Locale.getDefault().getLanguage().toLowerCase();
		List<String> fileNames = new ArrayList<>();
		for (ReportElement e : elements)
			for (String tag : e.tags)
			{
				// Both language variants of every tag are requested in one batch so the archive is
				// read once per call; e.g. with language "de" and tag "SUN_ARIES" the names
				// "SUN_ARIES.en.txt" and "SUN_ARIES.de.txt" are requested.
				fileNames.add(tag + ".en.txt");
				fileNames.add(tag + "." + language + ".txt");
			}
		File archive = interpretations.getFile();
		boolean replaceSigns = false;
		Map<String, byte[]> fileContents = ZipUtil.readEntries(archive, fileNames.toArray(new String[0]));
		for (ReportElement e : elements)
		{
			StringBuilder l = new StringBuilder();
			for (String tag : e.tags)
			{
				byte[] data = fileContents.get(tag+"."+language+".txt");
				data = data == null ? fileContents.get(tag+".en.txt") : data;
				if (data != null)
				{
					// Decoded with the platform default charset.
					String text = new String(data);
					if (replaceSigns)
						text = replaceDecanText(text, tag);
					l.append(l.length() == 0 ? "" : "\n\n").append(text.trim());
				}
				// Set after the lookup, so the flag applies to the tag that follows "SIGN_DECAN",
				// which aspectsData adds as the decan sign tag.
				replaceSigns = "SIGN_DECAN".equals(tag);
			}
			e.text = l.toString();
		}
	}

	/**
	 * Replaces every occurrence of the sign named by the tag's last underscore part, matched
	 * case-insensitively as literal text, with the decanate phrase. E.g. the tag "<planet>_LEO"
	 * turns the translated "LEO" in the text into the decanate wording for it.
	 */
	public static String replaceDecanText(String text, String key)
	{
		String[] parts = key.split("_");
		String search = translate(parts[parts.length - 1]);
		String replace = String.format(resText(R.string.current_transit_decanate), search);
		Pattern p = Pattern.compile(search, Pattern.LITERAL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(text);
		// quoteReplacement keeps "$" or "\" in the translated phrase from being read as group
		// references.
		return m.replaceAll(Matcher.quoteReplacement(replace));
	}

	/**
	 * Returns aspects which involve the given planet or house
	 */
	public static List<Aspect> aspectsOf(List<Aspect> aspects, Point p)
	{
		// Keeps the input order and adds each aspect at most once, even when both ends equal p; a
		// null p matches nothing.
		List<Aspect> result = new ArrayList<>();
		for (Aspect aspect : aspects)
			if (aspect.getFrom().equals(p) || aspect.getTo().equals(p))
			{
				result.add(aspect);
			}
		return result;
	}

	/**
	 * Domicile 1, exaltation 2, detriment 3, fall 4, none 0. Lists are checked in the order
	 * domicile, detriment, exaltation, fall, so a sign in more than one list takes the first
	 * match.
	 */
	public static int dignityIndex(Planet p)
	{
		PlanetType type = p.getType();
		Sign sign = p.getSign();
		return type.domiciles.contains(sign) ? 1 :
				type.detriments.contains(sign) ? 3 :
						type.exaltations.contains(sign) ? 2 :
								type.falls.contains(sign) ? 4 : 0;
	}

	// translation shortcuts

	public static String translate(String key, String defaultValue)
	{
		// Falls back to defaultValue when the environment has no resource for the key.
		return AppEnv.getInstance().getStringResourceOrDefault(key, defaultValue);
	}

	/**
	 * Uses the key itself as the fallback, so untranslated enum names show as they are.
	 */
	public static String translate(String key)
	{
		return translate(key, key);
	}

	/**
	 * Moon-phase and eclipse charts go to their own builders. Otherwise it lists each default body
	 * with its retrograde state, the date of its next retrograde or post-shadow event, the days
	 * left, and its event timeline.
	 */
	public static List<ReportElement> phasesData(Chart chart)
	{
		if (ChartType.MOON_PHASES == chart.getType())
			return moonPhasesData(chart);
		if (ChartType.ECLIPSES == chart.getType())
			return eclipsesData(chart);

		Logger.info("ReportElement", "Producing phases data");
		List<ReportElement> result = new ArrayList<>();
		List<ReportElement> rCurrent = new ArrayList<>();
		List<ReportElement> rNext = new ArrayList<>();

		PlanetType[] planetTypes = Planet.defaultBodies;
		Date currentDate = new Date(chart.getBirthInfo().getGMTDate().getTimeInMillis());
		for (PlanetType type : planetTypes)
		{
			Planet planet = chart.getHoroscope().getPlanetByType(type);
			List<Ephemeris.Event> eventsOfPlanet;
			try
			{
				// Bodies whose events cannot be computed are left out of the report.
				eventsOfPlanet = Ephemeris.getRetrogradeEvents(planet, chart.getBirthInfo(), 2);
			}
			catch (Exception e)
			{
				// Skip for case when Ephemeris could not determine events for some planet
				continue;
			}
			ReportElement element = new ReportElement();
			// The state shown in the title is the type of the latest event at or before the chart
			// date.
			Ephemeris.Event.EventType eventType = eventTypeAt(eventsOfPlanet, currentDate);
			Ephemeris.Event e = nextRetrogradeEvent(eventsOfPlanet, currentDate);
			Calendar currentGMT = Calendar.getInstance();
			currentGMT.setTime(e.date);
			// Converted to local time with the chart city's GMT offset for display.
			Calendar localTime = BirthInfo.computeUIDate(currentGMT, chart.getBirthInfo().getCity().getGmt());
			Planet valueAt = chart.getHoroscope().getPlanetByType(type);
			// A retrograde body's key gets the planet symbol prefix marker appended.
			element.key = type.symbol + (valueAt.isRetrograde() ? Planet.symbolPrefix : "");
			element.title = String.format(resText(R.string.planet_in_sign), translate(type.name()) + " " + translate(eventType.name()),
					translate(valueAt.getSign().name()));
			if (valueAt.isRetrograde())
			{
				element.summary = String.format(resText(R.string.current_retrograde_until), StringUtils.normalizeDate(dateFormat.format(localTime.getTime())));
				rCurrent.add(element);
			}
			else
			{
				element.summary = String.format(resText(R.string.next_retrograde_until), StringUtils.normalizeDate(dateFormat.format(localTime.getTime())));
				rNext.add(element);
			}
			for (Ephemeris.Event ev : eventsOfPlanet)
			{
				// Each event time is shifted to local time. A pre-shadow event starts with an
				// extra blank line, which separates one retrograde cycle from the next in the
				// details.
				localTime.setTime(ev.date);
				localTime = BirthInfo.computeUIDate(localTime, chart.getBirthInfo().getCity().getGmt());
				element.details = (element.details == null ? "" : element.details + "\n") +
						(ev.type == Ephemeris.Event.EventType.PRE_SHADOW ? "\n" : "") +
						StringUtils.normalizeDate(dateTimeFormat.format(localTime.getTime())) + " " +
						String.format(resText(R.string.planet_in_sign), translate(ev.type.name()), translate(ev.planet.getSign().name()));
			}
			// Whole days from the chart date to the next event; TimeUnit truncates, so 2.9 days
			// show as 2.
			long daysDifference = TimeUnit.DAYS.convert(currentGMT.getTimeInMillis() - currentDate.getTime(), TimeUnit.MILLISECONDS);
			element.summary += " " + String.format(resText(R.string.retrograde_days_left), daysDifference);
			// Retrograde bodies get key 0 and the others 1, and the event date breaks ties.
			// Sorting therefore puts current retrogrades first, each group ordered by its next
			// event.
			element.addSortKey(valueAt.isRetrograde() ? 0 : 1);
			element.addSortKey(e.date);
			element.tags.add(valueAt.getLabel()+"_R");
		}
		result.addAll(rCurrent);
		result.addAll(rNext);
		Collections.sort(result);
		loadInterpretations(result);
		return result;
	}

	/**
	 * Maps house I, IV, VII and X to the Ascendant, IC, Descendant and Midheaven; any other house
	 * number is returned unchanged.
	 */
	public static HouseNumber toAngleType(HouseNumber number)
	{
		return HouseNumber.I == number ? HouseNumber.ASC :
				HouseNumber.IV == number ? HouseNumber.IC :
						HouseNumber.VII == number ? HouseNumber.DESC :
								HouseNumber.X == number ? HouseNumber.MC : number;
	}

	/**
	 * Lists Moon phase events starting a week before the chart date, one row per event with its
	 * phase, sign and local time, sorted by timestamp.
	 */
	public static List<ReportElement> moonPhasesData(Chart chart)
	{
		Logger.info("ReportElement", "Producing moon phases data");
		List<ReportElement> result = new ArrayList<>();

		Calendar currentGMT = chart.getBirthInfo().getGMTDate();
		// Moves the search start back seven days so a phase that has just passed is included; a
		// count argument of 12 is passed to getMoonPhases.
		currentGMT.add(Calendar.DAY_OF_MONTH, -7);
		List<MoonPhaseEvent> values = Ephemeris.getMoonPhases(chart.getBirthInfo(), currentGMT.getTime().getTime(), 12);
		float gmt = chart.getBirthInfo().getCity().getGmt();
		for (MoonPhaseEvent mp : values)
		{
			currentGMT.setTimeInMillis(mp.timestamp);
			// Reassigned on each pass to the local-time calendar returned by computeUIDate, then
			// overwritten with the next event's timestamp.
			currentGMT = BirthInfo.computeUIDate(currentGMT, gmt);
			ReportElement element = new ReportElement();
			element.key = PlanetType.MOON.name() + "_" + mp.phase.name();
			element.title = String.format(resText(R.string.planet_in_sign), String.format(translate(mp.phase.name()), translate(mp.position.getType().name())),
					translate(mp.position.getSign().name()));
			element.summary = StringUtils.normalizeDate(dateTimeFormat.format(currentGMT.getTime()));
			element.addSortKey(mp.timestamp);
			element.details = "";
			result.add(element);
			// Three tags go from general to specific: phase with planet, planet with sign, then
			// phase, planet and sign.
			element.tags.add(mp.phase.name() + "_" + mp.position.getType().name());
			element.tags.add(mp.position.getType().name() + "_" + mp.position.getSign().name());
			element.tags.add(mp.phase.name() + "_" + mp.position.getType().name() + "_" + mp.position.getSign().name());
		}
		Collections.sort(result);
		loadInterpretations(result);
		return result;
	}

	/**
	 * Lists eclipses from a week before the chart date, each with its sign position and local
	 * start and end times, sorted by start.
	 */
	public static List<ReportElement> eclipsesData(Chart chart)
	{
		Logger.info("ReportElement", "Producing eclipses data");
		List<ReportElement> result = new ArrayList<>();

		Calendar currentGMT = chart.getBirthInfo().getGMTDate();
		currentGMT.add(Calendar.DAY_OF_MONTH, -7);
		List<PlanetSeparation> values = Ephemeris.getEclipses(chart.getBirthInfo(), currentGMT.getTime().getTime(), 4);
		float gmt = chart.getBirthInfo().getCity().getGmt();
		for (PlanetSeparation sep : values)
		{
			ReportElement element = new ReportElement();
			element.key = sep.planet.getType().name() + "_ECLIPSE";
			element.title = translate(element.key+"_title");
			element.summary = String.format(translate("current_transit_aspect_sign"), translate(sep.planet.getSign().name()),
					Ephemeris.formatDegree(sep.planet.getPosition() % 30));
			// For these results the separation's distance field holds the start time and orb the
			// end time, both as epoch milliseconds.
			currentGMT.setTimeInMillis((long) sep.distance);
			Calendar localTime = BirthInfo.computeUIDate(currentGMT, gmt);
			element.details = String.format(translate("eclipse_start"), StringUtils.normalizeDate(dateTimeFormat.format(localTime.getTime())));
			localTime.setTimeInMillis((long) sep.orb);
			currentGMT = BirthInfo.computeUIDate(localTime, gmt);
			element.details += "\n" + String.format(translate("eclipse_end"), StringUtils.normalizeDate(dateTimeFormat.format(currentGMT.getTime())));
			// The start time, as stored in distance, is the sort key.
			element.addSortKey(sep.distance);
			result.add(element);
			element.tags.add("EC" + sep.planet.getType().name());
			element.tags.add("EC" + sep.planet.getType().name() + "_" + sep.planet.getSign().name());
		}
		Collections.sort(result);
		loadInterpretations(result);
		return result;
	}

	/**
	 * The natural sign of a house: house I is Aries, II Taurus and so on (angles as their houses).
	 */
	public static Sign signOfHouse(HouseNumber house)
	{
		// HouseNumber.value must be 1 to 12, otherwise the array index is out of range; the
		// mapping follows Sign's declaration order.
		return Sign.values()[house.value - 1];
	}

	/**
	 * Builds one text line: each house or angle with its sign, then each visible planet with sign,
	 * house and aspects. Entries are separated by "; ". The labels follow the same person and
	 * other-person rules as aspectsData.
	 */
	public static String chartDescription(Chart chart)
	{
		Logger.info("ReportElement", "Producing chart description");
		AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
		StringBuilder result = new StringBuilder();
		ChartType type = chart.getType();
		boolean otherPartner = type.needsTwoCharts || settings.isCompareMode();
		Horoscope horoscope = otherPartner ? chart.getOtherHoroscope() : chart.getHoroscope();
		boolean unknownTime = ChartDrawer.isTimeUnknown(chart);
		BirthInfo otherBirthInfo = chart.getOtherBirthInfo();
		BirthInfo birthInfo = chart.getBirthInfo();
		BirthInfo info = otherPartner && otherBirthInfo != null ? otherBirthInfo : birthInfo;
		Date gmtDate = info.getGMTDate().getTime();
		// Composite charts get no other-person label, so their house and aspect texts are not
		// attributed to the first chart.
		String otherPerson = otherPartner && otherBirthInfo != null && !type.equals(ChartType.COMPOSITE_CHART) ? ChartUtils.getChartTitle(ChartType.NATAL) : "";
		// In Synastry we take first name of partner 1 as "other" person
		otherPerson = type == ChartType.SYNASTRY ? birthInfo.getName().split(" ")[0] : otherPerson;
		String person = otherPartner && otherBirthInfo != null ?
				type == ChartType.SECONDARY_PROGRESSIONS ? otherBirthInfo.getName() : otherBirthInfo.getName().split(" ")[0] : "";
		person = type.isReturnChart || settings.isCompareMode() ? ChartUtils.getChartTitle(type) : person;
		String of = resText(R.string.of_info);
		// houses
		if (!isTransitChart(type) && !unknownTime && type != ChartType.COMPOSITE_CHART)
			for (HouseNumber number : HouseNumber.values())
			{
				House house =
						number == HouseNumber.ASC ? horoscope.getAscendant() :
								number == HouseNumber.IC ? horoscope.getImumCoeli() :
										number == HouseNumber.DESC ? horoscope.getDescendant() :
												number == HouseNumber.MC ? horoscope.getMidheaven() : horoscope.getHouseByNumber(number);
				if (((number == HouseNumber.I && horoscope.getAscendant().getPosition() == house.getPosition()) ||
						(number == HouseNumber.IV && horoscope.getImumCoeli().getPosition() == house.getPosition()) ||
						(number == HouseNumber.VII && horoscope.getDescendant().getPosition() == house.getPosition()) ||
						(number == HouseNumber.X && horoscope.getMidheaven().getPosition() == house.getPosition()))) continue;
				int houseNumber =
						number == HouseNumber.ASC ? 1 :
								number == HouseNumber.IC ? 4 :
										number == HouseNumber.DESC ? 7 :
												number == HouseNumber.MC ? 10 :
														house.getNumber().ordinal() + 1;
				String houseStringName = number == HouseNumber.ASC ? HouseNumber.ASC.name() :
						number == HouseNumber.IC ? HouseNumber.IC.name() :
								number == HouseNumber.DESC ? HouseNumber.DESC.name() :
										number == HouseNumber.MC ? HouseNumber.MC.name() :
												("HOUSE" + houseNumber);
				String label = translate(houseStringName);
				// Angles read as "House n (Angle)", e.g. the Ascendant becomes house 1 followed by
				// its translated name in parentheses.
				if (number.equals(HouseNumber.ASC) || number.equals(HouseNumber.IC) || number.equals(HouseNumber.DESC) || number.equals(HouseNumber.MC))
					label = String.format("%s (%s)", String.format(translate("current_transit_aspect_house"), number.value), label);
				if (type == ChartType.SYNASTRY)
					result.append(String.format(of, label, person));
				else
					result.append(label);
				String signName = house.getSign().name();
				result.append(" ").append(String.format(resText(R.string.current_transit_in), translate(signName))).append("; ");
			}
		// planets with their aspects
		List<Aspect> aspects = Ephemeris.getAspects(chart);
		Set<String> todayPlanets = Ephemeris.getVisiblePlanetNames(type);
		for (PlanetType currentType : PlanetType.values())
			if (todayPlanets.contains(currentType.name()))
			{
				Planet currentPlanet = horoscope.getPlanetByType(currentType);
				int dignity = dignityIndex(currentPlanet);
				String dignityText = dignity == 0 ? "" : " " + translate("DIGNITY_" + dignity);
				String planetNamePart = translate(currentType.name());
				// Eclipse-influence charts use the eclipse title in place of the planet name.
				planetNamePart = type == ChartType.ECLIPSES_INFLUENCES ? translate(currentType.name() + "_ECLIPSE_title") :
						planetNamePart;
				// The Moon's title is its current phase pattern filled with the planet name, taken
				// from the fourth phase event like in aspectsData.
				String Ptitle = currentPlanet.getType() == PlanetType.MOON ?
						String.format(translate(Ephemeris.getMoonPhases(birthInfo, gmtDate.getTime(), 1).get(3).phase.name()), planetNamePart) + dignityText :
						planetNamePart + (currentPlanet.isRetrograde() ? " " + translate("RETROGRADE") : "") + dignityText;
				result.append(type == ChartType.SYNASTRY ? String.format(resText(R.string.of_info), Ptitle, person) : Ptitle);
				String signName = currentPlanet.getSign().name();
				String signPart = String.format(resText(R.string.current_transit_in), translate(signName));
				Planet estimateHousePlanet = otherPartner ? Ephemeris.getPlanetInHouse(chart.getHoroscope(), currentPlanet)
						: currentPlanet;
				String houseText = String.format(resText(R.string.current_transit_aspect_house), estimateHousePlanet.getHouse());
				houseText = otherPartner ? String.format(of, houseText, otherPerson) : houseText;
				String housePart = String.format(resText(R.string.current_transit_in), houseText);
				// The house part appears only when the birth time is known; without it only the
				// sign follows the title.
				if (!unknownTime)
					result.append(" (").append(signPart).append(" ").append(translate("and")).append(" ").append(housePart).append(") ");
				else
					result.append(" ").append(signPart);
				List<Aspect> planetAspects = aspectsOf(aspects, currentPlanet);
				for (Aspect a : planetAspects)
				{
					// Names the far end of each aspect; with an unknown time a house end leaves me
					// and slayerPart empty.
					Point other = a.getFrom().equals(currentPlanet) ? a.getTo() : a.getFrom();
					String slayerPart = "";
					String me = "";
					if (other instanceof Planet)
					{
						Planet p = (Planet) other;
						me = translate(p.getType().name());
						slayerPart = String.format(resText(R.string.current_transit_in), translate(p.getSign().name()));
						if (!unknownTime)
						{
							String otherHousePart = String.format(resText(R.string.current_transit_in), String.format(resText(R.string.current_transit_aspect_house), p.getHouse()));
							slayerPart = "(" + slayerPart + " " + translate("and") + " " + otherHousePart + ")";
						}
					}
					else if (!unknownTime)
					{
						House h = (House) other;
						me = translate(other.getLabel(), other.getLabel());
						slayerPart = String.format(resText(R.string.current_transit_in), translate(h.getSign().name()));
					}
					me = !otherPerson.equals("") ? String.format(of, me, otherPerson) : me;
					result.append(", ")
							.append(String.format(resText(R.string.current_transit_in),
									String.format(resText(R.string.current_transit_aspect_no_degree), translate(a.getType().name()), me)))
							.append(" ").append(slayerPart);
				}
				result.append("; ");
			}
		// Drops the final "; ". At least one house or planet entry must have been appended,
		// otherwise the end index would be negative.
		return result.substring(0, result.length() - 2);
	}

	/**
	 * Transit-like types: transits by planet, transits, eclipse influences and life events. These
	 * change prefixes, titles and whether houses are listed.
	 */
	public static boolean isTransitChart(ChartType chartType)
	{
		return chartType == ChartType.TRANSITS_BY_PLANET || chartType == ChartType.TRANSITS ||
				chartType == ChartType.ECLIPSES_INFLUENCES || chartType == ChartType.LIFE_EVENTS;
	}

	/**
	 * Return event type for the given date and list of retrograde events.
	 */
	public static Ephemeris.Event.EventType eventTypeAt(List<Ephemeris.Event> events, Date date)
	{
		// Keeps the type of the last event in list order whose date is at or before the given
		// date; with chronological events this is the current state.
		Ephemeris.Event.EventType type = null;
		for (Ephemeris.Event event : events)
			if (date.compareTo(event.date) >= 0)
				type = event.type;
		// Before the first event, the state is the enum type just before the first event's type,
		// wrapping around. E.g. with ordinal 2 it picks values()[1], and with ordinal 0 it picks
		// the last value. The list must not be empty.
		return type == null ?
				// calculate for earlier date
				Ephemeris.Event.EventType.values()[(events.get(0).type.ordinal() - 1) < 0 ? Ephemeris.Event.EventType.values().length + (events.get(0).type.ordinal() - 1) :
						(events.get(0).type.ordinal() - 1)]
				: type;
	}

	/**
	 * Return the next retrograde or post-shadow event after the given date.
	 */
	public static Ephemeris.Event nextRetrogradeEvent(List<Ephemeris.Event> events, Date date)
	{
		// Returns the first retrograde or post-shadow event strictly after the date in list order,
		// or null when none follows.
		for (Ephemeris.Event event : events)
			if (event.date.compareTo(date) > 0)
			{
				if (event.type.equals(Ephemeris.Event.EventType.POST_SHADOW) || event.type.equals(Ephemeris.Event.EventType.RETROGRADE))
					return event;
			}
		return null;
	}

	// Transit specific data

	public static List<ReportElement> transitsForPlanet(Chart chart, PlanetType type)
	{
		long natalTime = chart.getBirthInfo().getGMTDate().getTimeInMillis();
		List<Aspect> aspects = Ephemeris.getTransits(chart, type);
		boolean timeUnknown = ChartDrawer.isTimeUnknown(chart);
		String typePrefix = type.name();
		String prefix = ChartType.TRANSITS + "_";
		List<ReportElement> result = new ArrayList<>();
		for (Aspect a : aspects)
		{
			Point point = a.getFrom();
			String pointName = point.getLabel();
			// Here the aspect's orb holds the time of the conjunction as epoch milliseconds.
			Date aspectDate = new Date((long) a.getOrb());
			ReportElement element = new ReportElement();
			element.point = point;
			element.key = point.getSymbol();
			element.title = translate(AspectType.CONJUNCTION.name()) + " " + translate(pointName);
			if (type == PlanetType.JUPITER || type == PlanetType.SATURN || type == PlanetType.URANUS || type == PlanetType.NEPTUNE || type == PlanetType.PLUTO)
			{
				long time = aspectDate.getTime();
				// Age counts 365-day years, truncated, and months come from the leftover fraction.
				// E.g. 10000 days gives 27 years and 0.397 × 12 ≈ 4 months.
				long age = TimeUnit.MILLISECONDS.toDays(time - natalTime) / 365;
				Double subYears = TimeUnit.MILLISECONDS.toDays(time - natalTime) / 365.0;
				element.summary = String.format(translate("age"), StringUtils.normalizeDate(monthYearFormat.format(aspectDate)), (int) age, (int)((subYears-age)*12));
			}
			else
				element.summary = StringUtils.normalizeDate(dateTimeFormat.format(aspectDate));

			String signName = point.getSign().name();
			element.tags.add(prefix + typePrefix + "_" + point.getSign().element.name());
			element.tags.add(typePrefix + "_" + signName);
			String aspectType = AspectType.CONJUNCTION.name();
			element.tags.add(prefix + typePrefix + "_" + pointName + "_" + aspectType);

			String houseInfo = "";
			if (point instanceof Planet && !timeUnknown)
			{
				// The transiting point is placed into the natal horoscope's houses; this is
				// skipped for houses and when the birth time is unknown.
				Planet p = Ephemeris.getPlanetInHouse(chart.getHoroscope(), (Planet) point);
				houseInfo = ", " + String.format(resText(R.string.current_transit_aspect_house), p.getHouse());
				element.tags.add(typePrefix + "_HOUSE" + p.getHouse());
			}
			element.details = translate(signName) + houseInfo;
			// Whole days since the epoch, as an int, order these rows chronologically after the
			// rest of the report is sorted.
			element.addSortKey((int) TimeUnit.MILLISECONDS.toDays(aspectDate.getTime()));
			result.add(element);
		}
		return result;
	}
}
