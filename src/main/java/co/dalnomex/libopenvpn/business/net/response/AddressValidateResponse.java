/*
 * Holds the parsed result of an address check: a validity flag, the address, an optional
 * suggestion and its split parts. toString gives one line of debug text that nests the parts' own
 * text.
 */
package co.dalnomex.libopenvpn.business.net.response;

import com.google.gson.annotations.SerializedName;

public class AddressValidateResponse {
    public boolean is_valid;
    public String address;

    /**
     * Maps the JSON key did_you_mean, while is_valid needs no mapping because its field name
     * already matches the key.
     */
    @SerializedName("did_you_mean")
    public String didYouMean;
    public ValidateParts parts;

    @Override
    public String toString() {
        return "is_valid: " + is_valid + " address: " + address + " parts: " + parts + " didYouMean: " + didYouMean;
    }

    private static class ValidateParts {
        @SerializedName("display_name")
        public String displayName;

        @SerializedName("local_part")
        public String localPart;

        public String domain;

        @Override
        public String toString() {
            return "displayName: " + displayName + " localPart: " + localPart + " domain: " + domain;
        }
    }
}
