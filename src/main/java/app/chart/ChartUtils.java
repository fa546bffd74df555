/*
 * Provides shared chart helpers: a premium check that combines two subscription sources, a fixed
 * mapping from chart type to icon drawable, and a lookup of a chart's display title from string
 * resources.
 */
package app.chart;

import astro.model.Chart;

import app.diagram.PurchasedProductsManager;

import app.purchase.PurchasesManager;

import app.core.AppEnv;

import com.meltetro.astronobel.R;

public class ChartUtils {

    /**
     * Returns true if either purchase manager reports a subscription; the second manager is asked
     * only about the "pro" subscription, and only when the first returns false.
     */
    public static boolean isPremium() {
        return PurchasedProductsManager.isSubscribed() || PurchasesManager.getSubsManager().isSubscribed("pro");
    }

    /**
     * Several chart types share one icon: all three transit-like types, both eclipse types and
     * both moon types. Astro-cartography uses the platform's built-in map icon rather than an app
     * drawable.
     */
    public static int getChartIcon(Chart.ChartType chartType) {
        switch (chartType) {
            case NATAL:
                return R.drawable.ic_chart_natal;
            case HOUSES_CUSPIDS:
                return R.drawable.ic_chart_houses;
            case NUMEROLOGY:
                return R.drawable.ic_chart_numerology;
            case SIMILAR_FAMOUS:
                return R.drawable.ic_chart_famous;
            case TRANSITS:
            case TRANSITS_BY_PLANET:
            case PHASES:
                return R.drawable.ic_chart_transits;
            case LIFE_EVENTS:
                return R.drawable.ic_chart_life_events;
            case ANGELOLOGY:
                return R.drawable.ic_chart_angelology;
            case ECLIPSES_INFLUENCES:
            case ECLIPSES:
                return R.drawable.ic_chart_eclipses;
            case COMPOSITE_CHART:
                return R.drawable.ic_chart_composite;
            case SECONDARY_PROGRESSIONS:
                return R.drawable.ic_chart_progressions;
            case SYNASTRY:
                return R.drawable.ic_chart_synastry;
            case NATAL_CORRECTION:
                return R.drawable.ic_chart_natal_correction;
            case SOLAR_RETURN:
                return R.drawable.ic_chart_solar_return;
            case HOROSCOPE:
                return R.drawable.ic_chart_horoscope;
            case MOON_PHASES:
            case MOON_RETURN:
                return R.drawable.ic_chart_moon;
            case ASTRO_CARTOGRAPHY:
                return android.R.drawable.ic_dialog_map;
        }
        // Reached only for a type that no case handles, so adding a chart type without an icon
        // fails here at runtime. A null type fails earlier, in the switch.
        throw new IllegalArgumentException("Invalid chart " + chartType);
    }

    public static String getChartTitle(Chart.ChartType type) {
        // The resource key is "Chart_" followed by the type's toString, so each chart type needs a
        // string resource under that name.
        return AppEnv.getInstance().getStringResource("Chart_" + type);
    }


}
