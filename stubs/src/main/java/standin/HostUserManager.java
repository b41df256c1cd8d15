// Stand-in for the host's UserManager and sign-in: the remote user is the HTTP Basic user name; no password is checked.
package standin;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * The host's admin user name is the only system admin; any other user is not an admin, and a
 * request without a Basic header has no user.
 */
public class HostUserManager implements UserManager {
    private final String adminUserName;

    public HostUserManager(String adminUserName) {
        this.adminUserName = adminUserName;
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }

        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        String userName = credentials.split(":", 2)[0];
        if (userName.isEmpty()) {
            return null;
        }

        return new UserProfile() {
            @Override
            public UserKey getUserKey() {
                return new UserKey(userName);
            }

            @Override
            public String getUsername() {
                return userName;
            }
        };
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && adminUserName.equals(userKey.getStringValue());
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return isSystemAdmin(userKey);
    }
}
