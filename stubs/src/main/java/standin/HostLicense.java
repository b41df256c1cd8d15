// Stand-in for the host's licence service (UPM) and licence handler: there is never a licence for the plug-in.
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Always answers that no licence is installed. The server id is made once per data folder.
 */
public class HostLicense implements PluginLicenseManager, PluginLicenseEventRegistry, LicenseHandler {
    private final String pluginKey;
    private final EventPublisher eventPublisher;
    private final String serverId;

    public HostLicense(String pluginKey, EventPublisher eventPublisher, File dataFolder) {
        this.pluginKey = pluginKey;
        this.eventPublisher = eventPublisher;
        File serverIdFile = new File(dataFolder, "server-id");
        try {
            if (!serverIdFile.exists()) {
                Files.write(serverIdFile.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            this.serverId = Files.readString(serverIdFile.toPath()).trim();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        // This is always none here, so the plug-in always sees itself as unlicensed, while UPM
        // returns the installed licence when there is one.
        return Option.none();
    }

    @Override
    public void register(Object listener) {
        eventPublisher.register(listener);
    }

    @Override
    public String getServerId() {
        return serverId;
    }
}
