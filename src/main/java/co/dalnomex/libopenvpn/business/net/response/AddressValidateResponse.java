package co.dalnomex.libopenvpn.business.net.response;

import com.google.a.a.c_2;

public class AddressValidateResponse {
    public boolean is_valid;
    public String address;

    @c_2(a = "did_you_mean")
    public String didYouMean;
    public ValidateParts parts;

    @Override
    public String toString() {
        return "is_valid: " + is_valid + " address: " + address + " parts: " + parts + " didYouMean: " + didYouMean;
    }

    /**
     * ValidateParts is private, so code outside this class can reach parts only through toString.
     */
    private static class ValidateParts {
        @c_2(a = "display_name")
        public String displayName;

        @c_2(a = "local_part")
        public String localPart;

        public String domain;

        @Override
        public String toString() {
            return "displayName: " + displayName + " localPart: " + localPart + " domain: " + domain;
        }
    }
}
