package cz.welrario.pos.api.teya.dto;

import java.util.List;

/**
 * The terminals of a store in the Teya API.
 */
public class TerminalsResponse {

    private List<TerminalsTerminalResponse> terminals;

    public List<TerminalsTerminalResponse> getTerminals() {
        return terminals;
    }
}
