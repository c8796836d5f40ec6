package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the Teya API when the device must be verified by the merchant first.
 */
public class DeviceVerificationResponse {

    @SerializedName("user_code")
    private String userCode;

    @SerializedName("verification_uri")
    private String verificationUri;

    public String getUserCode() {
        return userCode;
    }

    public String getVerificationUri() {
        return verificationUri;
    }
}
