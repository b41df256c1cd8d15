/*
 * Holds the name, instance id and server id that mark a pod, and turns them into the label map put
 * on it.
 */
package io.raldavio.ksb.kubernetes.models;

import io.raldavio.ksb.Constants;

import java.util.HashMap;
import java.util.Map;

public class KubeIdentifier {
    private String name;
    private String instanceId;
    private String serverId;

    public KubeIdentifier(String name, String instanceId, String serverId) {
        this.name = name;
        this.instanceId = instanceId;
        this.serverId = serverId;
    }

    public String getName() { return name; }

    public String getInstanceId() {
        return instanceId;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Builds a new map on each call, with four labels: the three fields plus a managed-by label
     * that is set to the fixed constant. A null field goes into the map as a null value, because
     * HashMap accepts null values.
     */
    public Map<String, String> getLabels() {
        Map<String, String> labels = new HashMap<>();
        labels.put(Constants.POD_LABEL_NAME, name);
        labels.put(Constants.POD_LABEL_INSTANCE, instanceId);
        labels.put(Constants.POD_LABEL_MANAGED_BY, Constants.POD_MANAGED_BY);
        labels.put(Constants.POD_LABEL_SERVER_ID, serverId);
        return labels;
    }
}
