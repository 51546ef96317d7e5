/*
 * Maps numeric scheme codes, application identifier prefixes and six-digit card number prefixes to
 * a fixed set of CardSchemeID constants. Each constant is built once during class initialization.
 * Its constructor loads that scheme's included and excluded BIN ranges and appends it to the
 * shared allSchemes list. fromBin walks that list in creation order and returns the first scheme
 * whose ranges match. Only the seven schemes with codes 1 to 7 have ranges, so the rest can be
 * found by code but never by BIN.
 */
package com.tellalix.cardeasemobile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * All currently supported card schemes
 */
public class CardSchemeID {

    /**
     * These seven codes are named so that setRanges can switch on them; they are also the values
     * getCardSchemeID returns for those schemes.
     */
    private static final int visaCode = 1;
    private static final int masterCardCode = 2;
    private static final int maestroCode = 3;
    private static final int amexCode = 4;
    private static final int jcbCode = 5;
    private static final int dinersCode = 6;
    private static final int discoverCode = 7;

    // the ranges must be set up before the schemes below are created
    private static final Range[] visaRanges = { new Range(400000, 499999)};
    private static final Range[] masterCardRanges = { new Range(222100, 272099), new Range(510000, 559999)};
    private static final Range[] maestroRanges = { new Range(500000, 509999), new Range(560000, 699999) };
    /**
     * BINs listed here are refused for Maestro even though maestroRanges covers them. The first
     * six entries are exactly discoverRanges, so for those numbers fromBin moves past Maestro and
     * reaches Discover.
     */
    private static final Range[] maestroExcludedRanges = { new Range(601100, 601109), new Range(601120, 601149), new Range(601174, 601174), new Range(601177, 601179), new Range(601186, 601199), new Range(644000, 659999), new Range(675924, 675924), new Range(675938, 675938), new Range(675940, 675940), new Range(675963, 675970), new Range(675976, 675976)};
    private static final Range[] amexRanges = { new Range(340000, 349999), new Range(370000, 379999)};
    private static final Range[] jcbRanges = { new Range (352800, 352899)};
    private static final Range[] dinersRanges = { new Range(300000, 305999), new Range(309500, 309599), new Range(360000, 369999), new Range(380000, 399999) };
    private static final Range[] discoverRanges = { new Range(601100, 601109), new Range(601120, 601149), new Range(601174, 601174), new Range(601177, 601179), new Range(601186, 601199), new Range(644000, 659999)};


    /**
     * VISA
     */
    public static final CardSchemeID Visa = new CardSchemeID(visaCode);

    /**
     * MasterCard
     */
    public static final CardSchemeID MasterCard = new CardSchemeID(masterCardCode);

    /**
     * Maestro
     */
    public static final CardSchemeID Maestro = new CardSchemeID(maestroCode);

    /**
     * Amex
     */
    public static final CardSchemeID Amex = new CardSchemeID(amexCode);

    /**
     * JCB
     */
    public static final CardSchemeID JCB = new CardSchemeID(jcbCode);

    /**
     * Diners
     */
    public static final CardSchemeID Diners = new CardSchemeID(dinersCode);

    /**
     * Discover
     */
    public static final CardSchemeID Discover = new CardSchemeID(discoverCode);

    /**
     * Carte Bleue
     */
    public static final CardSchemeID Carte_Bleue = new CardSchemeID(8);

    /**
     * Carte Blanc
     */
    public static final CardSchemeID Carte_Blanc = new CardSchemeID(9);

    /**
     * Voyager
     */
    public static final CardSchemeID Voyager = new CardSchemeID(10);

    /**
     * WEX
     */
    public static final CardSchemeID WEX = new CardSchemeID(11);

    /**
     * Union Pay
     */
    public static final CardSchemeID ChinaUnionPay = new CardSchemeID(12);

    /**
     * Style Card Scheme
     */
    public static final CardSchemeID Style = new CardSchemeID(100);

    /**
     * ValueLink Card Scheme
     */
    public static final CardSchemeID ValueLink = new CardSchemeID(101);

    /**
     * Interac Card Scheme
     */
    public static final CardSchemeID Interac = new CardSchemeID(1241);

    /**
     * Laser Card Scheme
     */
    public static final CardSchemeID Laser = new CardSchemeID(3721);

    /**
     * Cash Card Scheme
     */
    public static final CardSchemeID Cash = new CardSchemeID(9401);

    /**
     * Cheque Card Scheme
     */
    public static final CardSchemeID Cheque = new CardSchemeID(9402);


    /**
     * Has no initializer because static initializers run in text order: one here would run after
     * the constants above and replace the list they filled. The constructor creates the list on
     * first use instead.
     */
    private static ArrayList<CardSchemeID> allSchemes;

    /**
     * Both lists start empty, so a scheme that setRanges does not switch on matches no BIN.
     */
    private ArrayList<Range> includedRanges = new ArrayList<Range>();
    private ArrayList<Range> excludedRanges = new ArrayList<Range>();
    private int cardSchemeId;

    private CardSchemeID(int id) {
        cardSchemeId = id;
        setRanges(id);

        if (allSchemes == null)
            allSchemes = new ArrayList<CardSchemeID>();

        allSchemes.add(this);
    }

    /**
     * Copies the range arrays into fresh lists for the seven coded schemes; any other id leaves
     * both lists empty.
     */
    private void setRanges(int id) {
        switch (id)
        {
            case visaCode:
                includedRanges = new ArrayList<Range>(Arrays.asList(visaRanges));
                break;

            case masterCardCode:
                includedRanges = new ArrayList<Range>(Arrays.asList(masterCardRanges));
                break;

            case maestroCode:
                includedRanges = new ArrayList<Range>(Arrays.asList(maestroRanges));
                excludedRanges = new ArrayList<Range>(Arrays.asList(maestroExcludedRanges));
                break;

            case amexCode:
                includedRanges = new ArrayList<Range>(Arrays.asList(amexRanges));
                break;

            case jcbCode:
                includedRanges = new ArrayList<Range>(Arrays.asList(jcbRanges));
                break;

            case dinersCode:
                includedRanges = new ArrayList<Range>(Arrays.asList(dinersRanges));
                break;

            case discoverCode:
                includedRanges = new ArrayList<Range>(Arrays.asList(discoverRanges));
                break;
        }
    }


    /**
     * An inclusive span of six-digit BINs; a single value such as 601174 uses equal bounds.
     */
    private static class Range {
        int min;
        int max;

        Range(int min, int max) {
            // A reversed range throws while the static arrays are being built, and the whole class
            // then fails to initialize.
            if (min > max)
                throw new AssertionError("Range Min is greater than Range Max");

            this.min = min;
            this.max = max;
        }

        boolean contains(int number) {
            if (number >= min && number <= max)
                return true;
            else return false;
        }
    }

    /**
     * Compares the id with each constant in turn. For example, 1241 gives Interac, and 13 matches
     * nothing and gives null.
     */
    static CardSchemeID fromSchemeId(int schemeId) {
        if(schemeId == Visa.getCardSchemeID())
            return Visa;
        if(schemeId == MasterCard.getCardSchemeID())
            return MasterCard;
        if(schemeId == Maestro.getCardSchemeID())
            return Maestro;
        if(schemeId == Amex.getCardSchemeID())
            return Amex;
        if(schemeId == JCB.getCardSchemeID())
            return JCB;
        if(schemeId == Diners.getCardSchemeID())
            return Diners;
        if(schemeId == Discover.getCardSchemeID())
            return Discover;
        if(schemeId == Carte_Bleue.getCardSchemeID())
            return Carte_Bleue;
        if(schemeId == Carte_Blanc.getCardSchemeID())
            return Carte_Blanc;
        if(schemeId == Voyager.getCardSchemeID())
            return Voyager;
        if(schemeId == WEX.getCardSchemeID())
            return WEX;
        if(schemeId == ChinaUnionPay.getCardSchemeID())
            return ChinaUnionPay;
        if(schemeId == Style.getCardSchemeID())
            return Style;
        if(schemeId == ValueLink.getCardSchemeID())
            return ValueLink;
        if(schemeId == Interac.getCardSchemeID())
            return Interac;
        if(schemeId == Laser.getCardSchemeID())
            return Laser;
        if(schemeId == Cash.getCardSchemeID())
            return Cash;
        if(schemeId == Cheque.getCardSchemeID())
            return Cheque;
        return  null;
    }

    /**
     * Checks prefixes in a fixed order and takes the first match. Visa accepts any of three
     * prefixes and Diners either of two; null or an unlisted prefix gives null.
     */
    static CardSchemeID fromAid(String applicationIdentifier) {
        if(applicationIdentifier == null)
            return null;

        CardSchemeID cardScheme = null;

        if(applicationIdentifier.startsWith("A000000003") || applicationIdentifier.startsWith("A000000098") || applicationIdentifier.startsWith("A000000241"))
            cardScheme = Visa;
        else if (applicationIdentifier.startsWith("A0000000041010"))
            cardScheme = MasterCard;
        else if(applicationIdentifier.startsWith("A0000000043060"))
            cardScheme = Maestro;
        else if(applicationIdentifier.startsWith("A000000025"))
            cardScheme = Amex;
        else if(applicationIdentifier.startsWith("A000000065"))
            cardScheme = JCB;
        else if(applicationIdentifier.startsWith("A000000324"))
            cardScheme = Discover;
        else if(applicationIdentifier.startsWith("A000000152") || applicationIdentifier.startsWith("A000000188"))
            cardScheme = Diners;

        return cardScheme;
    }

    /**
     * A null number, or a list that has not been filled yet, gives null. So does a prefix that
     * fails the numeric check or parseInt, or one that no scheme matches.
     */
    static CardSchemeID fromBin(String creditCardNumber) {
        if (allSchemes == null || creditCardNumber == null)
            return null;

        CardSchemeID cardScheme = null;

        try {
            // Needs at least six characters; a shorter string makes substring throw
            // StringIndexOutOfBoundsException, which this method does not catch.
            String bin = creditCardNumber.substring(0, 6);

            if (CardEaseMobileUtils.isNumeric(bin)) {
                int binInt = Integer.parseInt(bin);

                // The first match in creation order wins. For 601125, Maestro is tried first but
                // its exclusion refuses it, and Discover then matches. For 675924, Maestro
                // excludes it and no other scheme covers it, so the result is null.
                for (CardSchemeID scheme : allSchemes) {
                    if (scheme.matchesBin(binInt)) {
                        cardScheme = scheme;
                        break;
                    }
                }
            }
        } catch (NumberFormatException ex) { }

        return cardScheme;
    }

    /**
     * Returns the Card Scheme ID
     * @return card scheme
     */
    public int getCardSchemeID() {
        return cardSchemeId;
    }

    /**
     * Exclusions are checked before inclusions, so an excluded BIN is refused even when an
     * included range covers it.
     */
    boolean matchesBin(int binInt) {
        for (Range r : excludedRanges) {
            if (r.contains(binInt))
                return false;
        }

        for (Range r : includedRanges) {
            if (r.contains(binInt))
                return true;
        }

        return false;
    }
}
