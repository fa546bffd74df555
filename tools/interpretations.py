#!/usr/bin/env python3
"""Writes src/main/assets/interpretations-1.zip, the interpretations archive the reports read
(entries <tag>.en.txt): short plain English texts put together from keywords of the planets,
signs, houses, aspects, elements, phases and numbers. Run from the project root."""
import zipfile

P = {"SUN": "your core self and vitality", "MOON": "your emotions and needs", "MERCURY": "your mind and words",
     "VENUS": "love, beauty and values", "MARS": "drive and courage", "JUPITER": "growth and good fortune",
     "SATURN": "duty, limits and maturity", "URANUS": "change and freedom", "NEPTUNE": "dreams and intuition",
     "PLUTO": "transformation and power", "NORTH_LUNAR_NODE": "the path of growth", "SOUTH_LUNAR_NODE": "habits from the past",
     "FORTUNE": "where luck flows", "MISFORTUNE": "where effort is asked", "CHIRON": "the wound that teaches healing",
     "LILITH": "the untamed side", "CERES": "care and nourishment", "PALLAS": "wisdom and strategy",
     "JUNO": "commitment", "VESTA": "devotion and focus", "ASC": "the way you meet the world",
     "MC": "career and reputation", "DESC": "partners and others", "IC": "home and roots"}
S = {"ARIES": "bold and direct", "TAURUS": "steady and sensual", "GEMINI": "curious and quick", "CANCER": "caring and protective",
     "LEO": "warm and expressive", "VIRGO": "precise and helpful", "LIBRA": "balanced and sociable", "SCORPIO": "intense and deep",
     "SAGITTARIUS": "free and optimistic", "CAPRICORN": "ambitious and disciplined", "AQUARIUS": "original and independent",
     "PISCES": "sensitive and imaginative"}
H = ["the self", "money and values", "communication and siblings", "home and family", "creativity and romance",
     "work and health", "partnership", "shared resources and change", "travel and beliefs", "career and status",
     "friends and hopes", "solitude and the inner life"]
A = {"CONJUNCTION": "merges with", "SEXTILE": "supports", "SQUARE": "challenges", "TRINE": "flows easily with",
     "OPPOSITION": "faces", "QUINCUNX": "must adjust to", "SEMI_SEXTILE": "brushes against", "QUINTILE": "creates with",
     "SEPTILE": "is bound by fate to", "SEMI_SQUARE": "irritates", "NOVILE": "completes"}
MAJOR = ["CONJUNCTION", "SEXTILE", "SQUARE", "TRINE", "OPPOSITION"]
E = {"FIRE": "enthusiasm and action", "EARTH": "practical sense", "AIR": "ideas and contact", "WATER": "feelings and empathy"}
PH = {"NEW": "a time to begin", "FIRST_QUARTER": "a time to act", "FULL": "a time of culmination", "LAST_QUARTER": "a time to let go"}
ANGLES = {"ASC": "Ascendant", "IC": "Imum Coeli", "DESC": "Descendant", "MC": "Midheaven"}
NUMBERS = {"name-total": "The number of the name", "name-inner": "The number of the soul", "name-outter": "The number of the personality",
           "date-soul": "The number of the day", "date-karma": "The number of the month", "date-gift": "The gift of the year",
           "date-destiny": "The number of destiny", "date-life": "The life path", "date-cycle": "The personal year"}
NUMBER_MEANING = ["", "initiative", "cooperation", "expression", "order", "freedom", "responsibility", "reflection", "power",
                  "compassion", "completion", "inspiration"]

def name(key):
    return key.replace("_", " ").lower().capitalize()

texts = {}
for p, pk in P.items():
    texts[p] = "%s speaks of %s." % (name(p), pk)
    texts[p + "_R"] = "%s retrograde: %s turns inward and is reviewed." % (name(p), pk)
    texts["ASPECT_" + p] = "Aspects to %s tell how %s meets the rest of the chart." % (name(p), pk)
    texts["EC" + p] = "An eclipse on %s stirs %s." % (name(p), pk)
    for s, sk in S.items():
        texts["%s_%s" % (p, s)] = "%s in %s: %s is %s." % (name(p), name(s), pk, sk)
        texts["EC%s_%s" % (p, s)] = "An eclipse in %s touches %s." % (name(s), pk)
        texts["COMPOSITE_CHART_%s_%s" % (p, s)] = "Together, %s is %s." % (pk, sk)
    for n in range(1, 13):
        texts["%s_HOUSE%d" % (p, n)] = "%s in house %d: %s shows in %s." % (name(p), n, pk, H[n - 1])
        texts["EC%s_HOUSE%d" % (p, n)] = "An eclipse on %s in house %d brings news about %s." % (name(p), n, H[n - 1])
        texts["COMPOSITE_CHART_%s_HOUSE%d" % (p, n)] = "Together, %s shows in %s." % (pk, H[n - 1])
    for e, ek in E.items():
        for prefix in ("", "TRANSITS_", "SYNASTRY_"):
            texts["%s%s_%s" % (prefix, p, e)] = "%s brings %s to %s." % (name(p), ek, pk)
    for q, qk in PH.items():
        texts["%s_%s" % (q, p)] = "%s %s: %s for %s." % (name(q), name(p), qk, pk)
        for s, sk in S.items():
            texts["%s_%s_%s" % (q, p, s)] = "%s %s in %s: %s, in a %s way." % (name(q), name(p), name(s), qk, sk)
    for angle, angle_name in ANGLES.items():
        texts["CARTOGRAPHY_%s_%s" % (p, angle)] = "Near the %s line of %s, %s is felt strongly." % (angle_name, name(p), pk)
    for o, ok in P.items():
        for a, ak in A.items():
            texts["%s_%s_%s" % (p, o, a)] = "%s %s %s: %s and %s work together." % (name(p), ak, name(o), pk, ok)
        for a in MAJOR:
            for prefix in ("TRANSITS_", "SYNASTRY_", "COMPOSITE_CHART_"):
                texts["%s%s_%s_%s" % (prefix, p, o, a)] = "%s %s %s: %s meets %s." % (name(p), A[a], name(o), pk, ok)
for a, ak in A.items():
    texts["ASPECT_" + a] = "%s: one part %s the other." % (name(a), ak)
for e, ek in E.items():
    texts[e] = "%s stands for %s." % (name(e), ek)
for n in range(1, 13):
    texts["HOUSE%d" % n] = "House %d is about %s." % (n, H[n - 1])
    for s, sk in S.items():
        texts["HOUSE%d_%s" % (n, s)] = "House %d in %s: %s, approached in a %s way." % (n, name(s), H[n - 1], sk)
        texts["SYNASTRY_HOUSE%d_%s" % (n, s)] = "In the other's house %d (%s), the meeting is %s." % (n, H[n - 1], sk)
for k, v in {"DIGNITY_1": "At home in this sign: it acts with ease.", "DIGNITY_2": "Exalted here: it shows its best.",
             "DIGNITY_3": "In detriment here: it works against the grain.", "DIGNITY_4": "In fall here: it needs patience.",
             "HOUSE_DECAN_1": "Early in the house: its themes start here.", "HOUSE_DECAN_2": "Mid-house: its themes settle.",
             "HOUSE_DECAN_3": "Late in the house: its themes lead to the next.", "SADE_SATI": "Saturn crosses the Moon's signs: a time of tests and maturity.",
             "SIGN_DECAN": "The decan colours the sign.", "SYNASTRY_SIGN_DECAN": "The other's decan colours the meeting.",
             "ANGEL": "Each fifth of a degree of the Sun has its angel."}.items():
    texts[k] = v
for i in range(72):
    texts["ANGEL_%d" % i] = "The angel of these five degrees of the Sun guards your path."
for d in ("MICHAEL", "JOFIEL", "CHAMUEL", "GABRIEL", "RAPHAEL", "URIEL", "ZADQUIEL"):
    texts[d] = "The archangel %s rules the day you were born." % name(d)
for t, title in NUMBERS.items():
    texts[t] = title + "\nIt is calculated from your name and birth date."
for n in range(0, 12):
    texts["name-vibration-%d" % n] = "Vibration %d: %s." % (n, NUMBER_MEANING[n] or "a fresh start")
    for t in NUMBERS:
        if not t.startswith("name"):
            texts["%s-%d" % (t, n)] = "%d: %s." % (n, NUMBER_MEANING[n] or "a fresh start")

with zipfile.ZipFile("src/main/assets/interpretations-1.zip", "w", zipfile.ZIP_DEFLATED) as archive:
    for tag in sorted(texts):
        archive.writestr(tag + ".en.txt", texts[tag])
print(len(texts), "entries")
