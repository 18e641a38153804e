package xyz.fenveza.relaxation.entity;

import xyz.fenveza.relaxation.entity.relax_app_model.DataItem;

/**
 * A featured (premium) playlist shown in the slides row.
 */
public class Slide {

    private final int id;
    private final String title;

    public Slide(DataItem playlist) {
        id = playlist.getId();
        title = playlist.getName();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
