// Stand-in for the host's LifecycleAware type, with only the members the plug-in uses.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
