package com.bravano.vvportal.viewer.pdf.mediacontroll.entity;

/**
 * Named by PageBox only; the PDF viewer is not part of this program.
 */
public class MediaBaseEntity {
}
