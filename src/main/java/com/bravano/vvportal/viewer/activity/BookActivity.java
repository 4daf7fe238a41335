package com.bravano.vvportal.viewer.activity;

/**
 * Named by PageBox only; the PDF viewer is not part of this program.
 */
public class BookActivity {
}
