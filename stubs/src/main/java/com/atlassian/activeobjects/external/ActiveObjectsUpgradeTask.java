// Stand-in for the host's ActiveObjectsUpgradeTask type, with only the members the plug-in uses.
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
