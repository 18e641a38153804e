package xyz.fenveza.relaxation.entity;

/**
 * A playlist shown in the channels row.
 */
public class Channel {

    private final int id;
    private final String title;

    public Channel(Genre genre) {
        id = genre.getId();
        title = genre.getTitle();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
