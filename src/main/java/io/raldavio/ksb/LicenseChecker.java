package io.raldavio.ksb;

public interface LicenseChecker {

    /**
     * @return true if the license for this plugin is valid for use, otherwise false.
     */
    boolean isPluginLicenseValid();

    /**
     * Server id as reported by the host's license handler.
     */
    String getServerId();
}
