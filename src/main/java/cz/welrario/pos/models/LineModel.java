package cz.welrario.pos.models;

/**
 * A name/value row of an info list; the id tells clickable rows apart (0 when not given).
 */
public class LineModel {

    private final String name;
    private final String collected;
    private final int id;

    public LineModel(String name, String collected) {
        this(name, collected, 0);
    }

    public LineModel(String name, String collected, int id) {
        this.name = name;
        this.collected = collected;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCollected() {
        return collected;
    }
}
