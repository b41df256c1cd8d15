package io.raldavio.ksb.utils.aui;

/**
 * AuiUtils.getLozengeSuffix turns each color into an AUI lozenge class suffix.
 */
public enum AuiLozengeColor {

    GREY,
    ORANGE,
    BLUE,
    GREEN,
    RED
}
