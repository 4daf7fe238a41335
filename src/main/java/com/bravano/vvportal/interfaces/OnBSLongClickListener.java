package com.bravano.vvportal.interfaces;

public interface OnBSLongClickListener {
    boolean getLongClickIsShow();

    void setLongClickFlag(boolean longClickIsShow, int longClickPosition);

    /**
     * Hides a shown overlay and returns true, or returns false when none shows.
     */
    boolean getIsShowAndHideWhileIsShow();
}
