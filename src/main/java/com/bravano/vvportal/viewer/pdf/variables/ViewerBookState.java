package com.bravano.vvportal.viewer.pdf.variables;

/**
 * Named by PageBox only; the PDF viewer is not part of this program.
 */
public class ViewerBookState {
}
