package com.galvilio.strangers.model;

/**
 * One country choice of the search filter: code is the two-letter code as Locale.getCountry
 * returns it. Neither flag set means neutral.
 */
public final class CountryEntry {

    public String code;
    public boolean forced;
    public boolean blocked;
}
