package xyz.fenveza.relaxation.entity;

import java.util.List;

/**
 * One row of the home list. viewType is set only for the header (0) and the ad rows (5, 6); other
 * rows are told apart by what they hold.
 */
public class Data {

    private int viewType = -1;
    private List<Slide> slides;
    private List<Channel> channels;
    private List<Object> actors;
    private Genre genre;
    private List<Genre> genres;

    public int getViewType() {
        return viewType;
    }

    public Data setViewType(int viewType) {
        this.viewType = viewType;
        return this;
    }

    public List<Slide> getSlides() {
        return slides;
    }

    public void setSlides(List<Slide> slides) {
        this.slides = slides;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    public List<Object> getActors() {
        return actors;
    }

    public void setActors(List<Object> actors) {
        this.actors = actors;
    }

    public Genre getGenre() {
        return genre;
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
    }

    public List<Genre> getGenres() {
        return genres;
    }
}
