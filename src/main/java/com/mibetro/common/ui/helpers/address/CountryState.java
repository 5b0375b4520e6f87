/*
 * Fixed catalogue of US and Canadian states, provinces and territories for address forms. Each
 * entry pairs a Country with a two-letter code and a display name. The constructor is private, so
 * entries are created in code only in the static block, which fills the two public arrays when the
 * class loads. Entries are Serializable, so a StreetAddress read back from a parcel holds a new
 * CountryState object rather than one of the array elements; match on country and code, not on
 * identity.
 */
package com.mibetro.common.ui.helpers.address;

import static com.mibetro.common.ui.helpers.address.CountryState.Country.CANADA;
import static com.mibetro.common.ui.helpers.address.CountryState.Country.UNITED_STATES;

import com.mibetro.common.Displayable;

import java.io.Serializable;

public final class CountryState implements Displayable, Serializable {
    /**
     * Country of an entry, with a display name for UI and its own two-letter code.
     */
    public enum Country implements Displayable {
        UNITED_STATES("United States", "US"),
        CANADA("Canada", "CA");

        private final String _displayableName;
        private final String _countryCode;

        Country(String displayableName, String countryCode) {
            _displayableName = displayableName;
            _countryCode = countryCode;
        }

        /**
         * Country codes share the two-letter form of state codes: CANADA has code CA, which is
         * also California's state code, so a bare code does not say which kind it is.
         */
        public String getCountryCode() {
            return _countryCode;
        }

        @Override
        public String getDisplayableName() {
            return _displayableName;
        }
    }

    /**
     * Thirteen Canadian entries, ordered by code from AB to YT.
     */
    public final static CountryState[] CANADIAN_STATES;
    /**
     * Fifty-nine entries ordered by code from AK to WY, including DC and several territories
     * besides the fifty states; none of these codes repeats a Canadian code.
     */
    public final static CountryState[] US_STATES;
    static {
        CANADIAN_STATES = new CountryState[] {
                new CountryState(CANADA, "AB", "Alberta"),
                new CountryState(CANADA, "BC", "British Columbia"),
                new CountryState(CANADA, "MB", "Manitoba"),
                new CountryState(CANADA, "NB", "New Brunswick"),
                new CountryState(CANADA, "NL", "Newfoundland and Labrador"),
                new CountryState(CANADA, "NS", "Nova Scotia"),
                new CountryState(CANADA, "NT", "Northwest Territories"),
                new CountryState(CANADA, "NU", "Nunavut"),
                new CountryState(CANADA, "ON", "Ontario"),
                new CountryState(CANADA, "PE", "Prince Edward Island"),
                new CountryState(CANADA, "QC", "Qu"+"\u00e9"+"bec"),
                new CountryState(CANADA, "SK", "Saskatchewan"),
                new CountryState(CANADA, "YT", "Yukon")
        };
        US_STATES = new CountryState[] {
                new CountryState(UNITED_STATES, "AK", "Alaska"),
                new CountryState(UNITED_STATES, "AL", "Alabama"),
                new CountryState(UNITED_STATES, "AR", "Arkansas"),
                new CountryState(UNITED_STATES, "AS", "American Samoa"),
                new CountryState(UNITED_STATES, "AZ", "Arizona"),
                new CountryState(UNITED_STATES, "CA", "California"),
                new CountryState(UNITED_STATES, "CO", "Colorado"),
                new CountryState(UNITED_STATES, "CT", "Connecticut"),
                new CountryState(UNITED_STATES, "DC", "District of Columbia"),
                new CountryState(UNITED_STATES, "DE", "Delaware"),
                new CountryState(UNITED_STATES, "FL", "Florida"),
                new CountryState(UNITED_STATES, "FM", "Federated States of Micronesia"),
                new CountryState(UNITED_STATES, "GA", "Georgia"),
                new CountryState(UNITED_STATES, "GU", "Guam"),
                new CountryState(UNITED_STATES, "HI", "Hawaii"),
                new CountryState(UNITED_STATES, "IA", "Iowa"),
                new CountryState(UNITED_STATES, "ID", "Idaho"),
                new CountryState(UNITED_STATES, "IL", "Illinois"),
                new CountryState(UNITED_STATES, "IN", "Indiana"),
                new CountryState(UNITED_STATES, "KS", "Kansas"),
                new CountryState(UNITED_STATES, "KY", "Kentucky"),
                new CountryState(UNITED_STATES, "LA", "Louisiana"),
                new CountryState(UNITED_STATES, "MA", "Massachusetts"),
                new CountryState(UNITED_STATES, "MD", "Maryland"),
                new CountryState(UNITED_STATES, "ME", "Maine"),
                new CountryState(UNITED_STATES, "MH", "Marshall Islands"),
                new CountryState(UNITED_STATES, "MI", "Michigan"),
                new CountryState(UNITED_STATES, "MN", "Minnesota"),
                new CountryState(UNITED_STATES, "MO", "Missouri"),
                new CountryState(UNITED_STATES, "MP", "Northern Mariana Islands"),
                new CountryState(UNITED_STATES, "MS", "Mississippi"),
                new CountryState(UNITED_STATES, "MT", "Montana"),
                new CountryState(UNITED_STATES, "NC", "North Carolina"),
                new CountryState(UNITED_STATES, "ND", "North Dakota"),
                new CountryState(UNITED_STATES, "NE", "Nebraska"),
                new CountryState(UNITED_STATES, "NH", "New Hampshire"),
                new CountryState(UNITED_STATES, "NJ", "New Jersey"),
                new CountryState(UNITED_STATES, "NM", "New Mexico"),
                new CountryState(UNITED_STATES, "NV", "Nevada"),
                new CountryState(UNITED_STATES, "NY", "New York"),
                new CountryState(UNITED_STATES, "OH", "Ohio"),
                new CountryState(UNITED_STATES, "OK", "Oklahoma"),
                new CountryState(UNITED_STATES, "OR", "Oregon"),
                new CountryState(UNITED_STATES, "PA", "Pennsylvania"),
                new CountryState(UNITED_STATES, "PR", "Puerto Rico"),
                new CountryState(UNITED_STATES, "PW", "Palau"),
                new CountryState(UNITED_STATES, "RI", "Rhode Island"),
                new CountryState(UNITED_STATES, "SC", "South Carolina"),
                new CountryState(UNITED_STATES, "SD", "South Dakota"),
                new CountryState(UNITED_STATES, "TN", "Tennessee"),
                new CountryState(UNITED_STATES, "TX", "Texas"),
                new CountryState(UNITED_STATES, "UT", "Utah"),
                new CountryState(UNITED_STATES, "VA", "Virginia"),
                new CountryState(UNITED_STATES, "VI", "Virgin Islands"),
                new CountryState(UNITED_STATES, "VT", "Vermont"),
                new CountryState(UNITED_STATES, "WA", "Washington"),
                new CountryState(UNITED_STATES, "WI", "Wisconsin"),
                new CountryState(UNITED_STATES, "WV", "West Virginia"),
                new CountryState(UNITED_STATES, "WY", "Wyoming")
        };
    }

    /**
     * Public final fields set once in the constructor; code is what StreetAddress shows as the
     * state code and sends in XML requests.
     */
    public final Country country;
    public final String code;
    public final String displayableName;

    /**
     * Private, so the static arrays and Java deserialization are the only sources of instances.
     */
    private CountryState(Country country, String code, String displayableName) {
        this.country = country;
        this.code = code;
        this.displayableName = displayableName;
    }

    @Override
    public String getDisplayableName() {
        // Returns only the state name, without the country.
        return displayableName;
    }
}
