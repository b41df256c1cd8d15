// Stand-in for the host's administration configuration, node status and task configurator helper.
package standin;

import com.atlassian.bamboo.NodeLifecycleState;
import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.server.NodeStatusInfo;
import com.atlassian.bamboo.server.NodeStatusProvider;
import com.atlassian.bamboo.task.TaskConfiguratorHelper;

/**
 * The base URL and whether agents need a security token are host settings; the node is RUNNING
 * while the host runs.
 */
public class HostConfiguration implements AdministrationConfigurationAccessor, AdministrationConfiguration,
        NodeStatusProvider, NodeStatusInfo, TaskConfiguratorHelper {
    private final String baseUrl;
    private final boolean isSecurityTokenRequired;

    public HostConfiguration(String baseUrl, boolean isSecurityTokenRequired) {
        this.baseUrl = baseUrl;
        this.isSecurityTokenRequired = isSecurityTokenRequired;
    }

    @Override
    public AdministrationConfiguration getAdministrationConfiguration() {
        return this;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public boolean isSecurityTokenRequiredFromAgents() {
        return isSecurityTokenRequired;
    }

    @Override
    public NodeStatusInfo getNodeStatusInfo() {
        return this;
    }

    @Override
    public NodeLifecycleState getNodeLifecycleState() {
        return NodeLifecycleState.RUNNING;
    }
}
