package com.talbeno.daniujia.ui.views.tagview;

/**
 * Listener for handling events of the delete button on a given tag.
 */
public interface OnTagDeleteListener {

    /**
     * Receives the tag whose delete button was pressed and its position.
     */
    void onTagDeleted(Tag tag, int position);

}
