package cz.welrario.pos.utils;

import com.google.gson.JsonElement;

/**
 * Typed reads of Gson values from backoffice answers.
 */
public class JsonUtils {

    /**
     * The value as a string; a missing element (null) or a JSON null gives def.
     */
    public static String ifNullString(JsonElement element, String def) {
        return element == null || element.isJsonNull() ? def : element.getAsString();
    }
}
