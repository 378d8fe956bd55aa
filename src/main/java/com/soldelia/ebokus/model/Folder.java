package com.soldelia.ebokus.model;

/**
 * A folder of the user's bookshelf. The id stays -1 until the folder is stored.
 */
public class Folder {

    private long id = -1;
    private String name;
    private String userId;
    private boolean isSelected;

    public Folder() {
    }

    public Folder(String name, String userId) {
        this.name = name;
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Whether the book that the folder dialog shows lies in this folder.
     */
    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
