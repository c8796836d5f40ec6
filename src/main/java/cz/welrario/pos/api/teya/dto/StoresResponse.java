package cz.welrario.pos.api.teya.dto;

import java.util.List;

/**
 * The merchant's stores in the Teya API.
 */
public class StoresResponse {

    private List<StoresStoreResponse> stores;

    public List<StoresStoreResponse> getStores() {
        return stores;
    }
}
