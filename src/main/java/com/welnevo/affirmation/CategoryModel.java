package com.welnevo.affirmation;

/**
 * A category of "Categories"; the database fills the fields by name. Equal by id.
 */
public class CategoryModel {

    private int id;
    private String title;
    private String image;

    public CategoryModel() {
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CategoryModel && ((CategoryModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
