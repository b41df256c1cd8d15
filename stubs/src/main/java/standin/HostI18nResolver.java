// Stand-in for the host's I18nResolver: reads the i18n bundle that the plug-in descriptor names.
package standin;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * An unknown key gives the key itself.
 */
public class HostI18nResolver implements I18nResolver {
    private final Properties texts = new Properties();

    public HostI18nResolver(String bundleLocation) {
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream(bundleLocation + ".properties")) {
            if (stream != null) {
                texts.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }
}
