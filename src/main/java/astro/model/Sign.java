/*
 * Lists twelve signs from ARIES to PISCES, each with a one-character symbol, a modality, an
 * element and a polarity. The attributes repeat in fixed cycles: polarity alternates starting with
 * POSITIVE, elements rotate through fire, earth, air and water, and modalities rotate through
 * cardinal, fixed and mutable. As a result, ARIES, LEO and SAGITTARIUS share FIRE.
 */
package astro.model;

public enum Sign {
    ARIES("a", Modality.CARDINAL, Element.FIRE, Polarity.POSITIVE),
    TAURUS("s", Modality.FIXED, Element.EARTH, Polarity.NEGATIVE),
    GEMINI("d", Modality.MUTABLE, Element.AIR, Polarity.POSITIVE),
    CANCER("f", Modality.CARDINAL, Element.WATER, Polarity.NEGATIVE),
    LEO("g", Modality.FIXED, Element.FIRE, Polarity.POSITIVE),
    VIRGO("h", Modality.MUTABLE, Element.EARTH, Polarity.NEGATIVE),
    LIBRA("j", Modality.CARDINAL, Element.AIR, Polarity.POSITIVE),
    SCORPIO("k", Modality.FIXED, Element.WATER, Polarity.NEGATIVE),
    SAGITTARIUS("l", Modality.MUTABLE, Element.FIRE, Polarity.POSITIVE),
    CAPRICORN("v", Modality.CARDINAL, Element.EARTH, Polarity.NEGATIVE),
    AQUARIUS("x", Modality.FIXED, Element.AIR, Polarity.POSITIVE),
    PISCES("c", Modality.MUTABLE, Element.WATER, Polarity.NEGATIVE);

    public enum Polarity {
        POSITIVE, NEGATIVE
    }

    public String symbol;
    public Modality modality;
    public Element element;
    public Polarity polarity;

    Sign(String symbol, Modality modality, Element element, Polarity polarity) {
        this.symbol = symbol;
        this.modality = modality;
        this.element = element;
        this.polarity = polarity;
    }
}
