/*
 * AUI generations selected from the Bamboo version by AuiUtils.
 */
package io.raldavio.ksb.utils.aui;

public enum AuiVersion {
    VERSION1,
    VERSION2,
    VERSION3
}
