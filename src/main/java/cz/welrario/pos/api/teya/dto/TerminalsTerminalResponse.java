package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A payment terminal of a store in the Teya API.
 */
public class TerminalsTerminalResponse {

    @SerializedName("terminal_id")
    private String terminalId;

    @SerializedName("terminal_name")
    private String terminalName;

    @SerializedName("serial_number")
    private String serialNumber;

    public String getTerminalId() {
        return terminalId;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
