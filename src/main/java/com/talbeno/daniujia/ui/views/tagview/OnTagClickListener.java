package com.talbeno.daniujia.ui.views.tagview;

/**
 * Responsible for handling tag list item click
 */
public interface OnTagClickListener {

    /**
     * Receives the clicked tag and its position in the list.
     */
    void onTagClick(Tag tag, int position);

}
