/*
 * Decides whether the plugin may be used by reading its license from the plugin license manager.
 * In dev mode it returns true without reading the license. The constructor caches the plugin key
 * for log messages and registers this object for license events, whose handlers do nothing. The
 * server id comes straight from the license handler.
 */
package io.raldavio.ksb;

import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseCheckEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.util.Option;

import io.raldavio.ksb.utils.Utils;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("licenseChecker")
public class LicenseCheckerImpl implements LicenseChecker {
    private static final Logger log = Logger.getLogger(LicenseCheckerImpl.class);

    private final LicenseHandler licenseHandler;
    private final PluginLicenseManager pluginLicenseManager;
    private final String pluginKey;

    @Autowired
    public LicenseCheckerImpl(@BambooImport LicenseHandler licenseHandler,
                              @BambooImport PluginLicenseManager pluginLicenseManager,
                              @BambooImport PluginLicenseEventRegistry pluginLicenseEventRegistry) {
        this.licenseHandler = licenseHandler;
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginKey = pluginLicenseManager.getPluginKey();
        // Registers for license events during construction. The three handlers below have empty
        // bodies.
        pluginLicenseEventRegistry.register(this);
    }

    @EventListener
    public void handleEvent(PluginLicenseCheckEvent event) {
    }

    @EventListener
    public void handleEvent(PluginLicenseChangeEvent event) {
    }

    @EventListener
    public void handleEvent(PluginLicenseRemovedEvent event) {
    }

    @Override
    public boolean isPluginLicenseValid() {
        // In dev mode the license manager is never consulted.
        if (Utils.isDevMode()) {
            return true;
        }
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        return isValidLicense(license);
    }

    @Override
    public String getServerId() {
        return licenseHandler.getServerId();
    }

    private boolean isValidLicense(Option<PluginLicense> maybeLicense) {
        // The Option holds zero or one license. The loop body returns on the first element, so
        // reaching the code after the loop means no license exists.
        for (final PluginLicense license : maybeLicense) {
            if (!license.isValid()) {
                log.warn(
                        String.format("Invalid license for plugin '%s' (%s)", pluginKey, license.getError().getOrElse((LicenseError) null)));
                return false;
            }
            return true;
        }
        log.warn(String.format("No license available for plugin '%s'", pluginKey));
        return false;
    }
}
