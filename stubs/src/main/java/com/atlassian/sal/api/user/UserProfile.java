// Stand-in for the host's UserProfile type, with only the members the plug-in uses.
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();

    String getUsername();
}
