package io.raldavio.ksb.kubernetes.models;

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
     * A new map is built on every call, so callers may change it without affecting this object.
     * managed-by is always "bamboo", and other values are stored as given, including null.
     */
    public Map<String, String> getLabels() {
        Map<String, String> labels = new HashMap<>();
        labels.put("ksb.raldavio.io/name", name);
        labels.put("ksb.raldavio.io/instance", instanceId);
        labels.put("ksb.raldavio.io/managed-by", "bamboo");
        labels.put("ksb.raldavio.io/server-id", serverId);
        return labels;
    }
}
