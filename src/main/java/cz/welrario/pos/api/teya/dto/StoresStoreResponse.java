package cz.welrario.pos.api.teya.dto;

/**
 * A store of the merchant in the Teya API.
 */
public class StoresStoreResponse {

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
