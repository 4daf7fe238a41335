/*
 * Row actions of a playlist; VideoPlaylistHolder.onClick picks one from the row's bound state.
 */
package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.viewer.course.entiry.Lesson;

public interface OnPlaylistClickListener {
    void onPlaylistPlayClick(Lesson lesson);

    void onPlaylistPayClick();

    void onPlaylistLoginClick();

    void onPlaylistDownloadClick(Lesson lesson);

    void onPlaylistPauseClick(Lesson lesson);
}
