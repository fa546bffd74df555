package app.chart;

import astro.model.Chart;

import app.diagram.PurchasedProductsManager;

import app.purchase.PurchasesManager;

import app.core.AppEnv;

public class ChartUtils {

    public static boolean isPremium() {
        // Premium status is granted by either record: the purchased-products flag or a "pro"
        // purchase.
        return PurchasedProductsManager.isSubscribed() || PurchasesManager.getSubsManager().isSubscribed("pro");
    }

    public static int getChartIcon(Chart.ChartType chartType) {
        // Several related chart types share one icon. A type that is not listed falls through to
        // the exception, so a new enum value must be added here.
        switch (chartType) {
            case NATAL:
                return 2131230896;
            case HOUSES_CUSPIDS:
                return 2131230832;
            case NUMEROLOGY:
                return 2131230825;
            case SIMILAR_FAMOUS:
                return 2131230831;
            case TRANSITS:
            case TRANSITS_BY_PLANET:
            case PHASES:
                return 2131230987;
            case LIFE_EVENTS:
                return 2131230979;
            case ANGELOLOGY:
                return 2131230814;
            case ECLIPSES_INFLUENCES:
            case ECLIPSES:
                return 2131230903;
            case COMPOSITE_CHART:
                return 2131230826;
            case SECONDARY_PROGRESSIONS:
                return 2131230833;
            case SYNASTRY:
                return 2131230895;
            case NATAL_CORRECTION:
                return 2131230991;
            case SOLAR_RETURN:
                return 2131230983;
            case HOROSCOPE:
                return 2131230818;
            case MOON_PHASES:
            case MOON_RETURN:
                return 2131230948;
            case ASTRO_CARTOGRAPHY:
                return android.R.drawable.ic_dialog_map;
        }
        throw new IllegalArgumentException("Invalid chart " + chartType);
    }

    public static String getChartTitle(Chart.ChartType type) {
        // Titles are looked up by the key "Chart_" followed by the enum constant name, so each
        // type needs a matching string entry.
        return AppEnv.getInstance().getStringResource("Chart_" + type);
    }


}
