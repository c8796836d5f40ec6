package cz.welrario.pos.models;

/**
 * One row of the sales report: a name, the collected value and an optional second line
 * (e.g. the sold amount "3x").
 */
public class Report {

    private final String name;
    private final String collected;
    private final String secondLine;

    public Report(String name, String collected, String secondLine) {
        this.name = name;
        this.collected = collected;
        this.secondLine = secondLine;
    }

    public String getName() {
        return name;
    }

    public String getCollected() {
        return collected;
    }

    public String getSecondLine() {
        return secondLine;
    }
}
