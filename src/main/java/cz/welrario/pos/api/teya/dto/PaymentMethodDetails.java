package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

/**
 * How a Teya payment was made: the card and the terminal's authorisation data.
 */
public class PaymentMethodDetails {

    private Card card;

    private String mid;

    @SerializedName("application_id")
    private String applicationId;

    @SerializedName("authorisation_code")
    private String authorisationCode;

    @SerializedName("entry_mode")
    private String entryMode;

    @SerializedName("verification_method")
    private String verificationMethod;

    public Card getCard() {
        return card;
    }

    public String getMid() {
        return mid;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public String getEntryMode() {
        return entryMode;
    }

    public String getVerificationMethod() {
        return verificationMethod;
    }

    public static class Card {

        private String last4;

        private String type;

        public String getLast4() {
            return last4;
        }

        public String getType() {
            return type;
        }
    }
}
