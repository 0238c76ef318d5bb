/*
 * Carries one post's text, image and audio references plus a fav flag that callers can change. Two
 * posts with the same id count as one in sets and lists, whatever their other fields hold.
 */
package com.welnevo.affirmation;

/**
 * A post of "Data"; the database fills the fields by name. Equal by id.
 */
public class Model {

    private int id;
    private String title;
    private String description;
    private String image;
    private String audio;
    private boolean fav;
    private int totalRecords;

    public Model() {
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getAudio() {
        return audio;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Model && ((Model) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning id keeps hashCode consistent with equals, so a HashSet or HashMap matches
        // posts by id alone.
        return id;
    }
}
