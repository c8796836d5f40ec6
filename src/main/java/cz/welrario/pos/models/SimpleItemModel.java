package cz.welrario.pos.models;

/**
 * A choice in a simple list dialog: the shown name and the code the caller switches on.
 */
public class SimpleItemModel {

    private final long id;
    private final String name;
    private final String code;

    public SimpleItemModel(long id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * List dialogs show an item by its toString.
     */
    @Override
    public String toString() {
        return name;
    }
}
