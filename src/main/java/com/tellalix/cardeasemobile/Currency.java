/*
 * Holds one currency as a numeric code, symbol, character code and exponent, and carries it
 * between components through Android Parcels or Java serialization. Instances come from field
 * values, from a copy, or from a string map keyed by CurrencyKeys. Every path except the Parcel
 * one sends the numeric code through setNumericCode for padding. equals and hashCode use the same
 * four fields.
 */
package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The Class to represent a currency code.
 */
public class Currency implements Parcelable, Serializable {
    /**
     * Fixes the version of the serialized form, so stored instances stay readable as long as this
     * value is unchanged.
     */
    private static final long serialVersionUID = 479272012289729658L;

    /**
     * A raw-typed creator whose two overridden methods delegate to the typed helpers above them.
     */
    public static final Parcelable.Creator<Currency> CREATOR = new Parcelable.Creator() {
        public Currency fromParcel(Parcel source) {
            return new Currency(source);
        }

        public Currency[] newCurrencyArray(int size) {
            return new Currency[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newCurrencyArray(size);
        }
    };

    private String numericCode;
    private String symbol;
    private String charCode;
    private int exponent;

    Currency(Currency currency) {
        this(currency.numericCode, currency.symbol, currency.charCode, currency.exponent);
    }

    Currency(String numericCode, String symbol, String charCode, int exponent) {
        setNumericCode(numericCode);
        this.symbol = symbol;
        this.charCode = charCode;
        this.exponent = exponent;
    }

    Currency(HashMap<String, String> currencyMap) {
        setNumericCode(currencyMap.get(CurrencyKeys.numericCodeKey));
        this.symbol = currencyMap.get(CurrencyKeys.symbolKey);
        this.charCode = currencyMap.get(CurrencyKeys.charCodeKey);
        // Integer.parseInt throws NumberFormatException when the exponent key is missing or is not
        // a number.
        this.exponent = Integer.parseInt(currencyMap.get(CurrencyKeys.exponentKey));
    }

    /**
     * Codes shorter than three characters go to padLeft with '0' and width 3; null and longer
     * codes are kept as given.
     */
    private void setNumericCode(String newCode) {
        numericCode = newCode;

        if(this.numericCode != null) {
            if (this.numericCode.length() < 3) {
                this.numericCode = CardEaseMobileUtils.padLeft(newCode, '0', 3);
            }
        }
    }

    String getNumericCode() {
        return numericCode;
    }

    /**
     * Returns the currency symbol.
     * @return the symbol
     */
    public String getSymbol() {
        return symbol;
    }

    /**
     * Returns the currency char code.
     * @return the currency field char code.
     */
    public String getCharCode() {
        return charCode;
    }

    /**
     * Returns the exponent.
     * @return the exponent
     */
    public int getExponent() {
        return exponent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(numericCode);
        dest.writeString(symbol);
        dest.writeString(charCode);
        dest.writeInt(exponent);
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them, and changing only one of
     * the two orders scrambles the fields. The code is taken exactly as written, without padding.
     */
    private Currency(Parcel source) {
        numericCode = source.readString();
        symbol = source.readString();
        charCode = source.readString();
        exponent = source.readInt();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Currency))
            return false;

        return isSameAs((Currency) obj);
    }

    /**
     * charCode and numericCode must both be non-null and equal; symbol may be null, but only when
     * it is null on both sides.
     */
    private boolean isSameAs(Currency c) {
        return
                ((charCode != null && charCode.equals(c.charCode)) &&
                        (numericCode != null && numericCode.equals(c.numericCode)) &&
                        ((symbol == null && c.symbol == null) ||
                                (symbol != null && symbol.equals(c.symbol))) &&
                        (exponent == c.exponent));
    }


    @Override
    public int hashCode() {
        // Mixes the same four fields as isSameAs using the 17/31 scheme, treating null as 0, so
        // equal currencies get equal hashes.
        int hash = 17;
        hash = 31 * hash + (null == charCode ? 0 : charCode.hashCode());
        hash = 31 * hash + (null == numericCode ? 0 : numericCode.hashCode());
        hash = 31 * hash + (null == symbol ? 0 : symbol.hashCode());
        hash = 31 * hash + exponent;
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The string keys that the map constructor reads.
     */
    private class CurrencyKeys
    {
        final static String numericCodeKey = "numeric-code";
        final static String charCodeKey = "char-code";
        final static String exponentKey = "exponent";
        final static String symbolKey = "symbol";
    }
}
