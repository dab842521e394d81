package com.talbeno.daniujia.ui.views.tagview;

/**
 * One tag of a TagView: its text and how it is drawn.
 */
public class Tag {

    /**
     * TagView reads these fields once when the tag is added. Changing them later does not update
     * the shown tag.
     */
    public int id;
    public String text;
    public int tagTextColor;
    public int layoutColor;
    public float radius;
    public boolean isDeletable;

    public Tag(String text) {
        this.text = text;
    }
}
