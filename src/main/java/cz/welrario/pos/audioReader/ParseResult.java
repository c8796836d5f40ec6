package cz.welrario.pos.audioReader;

/**
 * Outcome of CardDataParser.Parse: code 0 is a valid track, negative codes are errors; data holds
 * the characters decoded so far.
 */
public class ParseResult {
    public final int code;
    public final String data;

    public ParseResult(int code, String data) {
        this.code = code;
        this.data = data;
    }
}
