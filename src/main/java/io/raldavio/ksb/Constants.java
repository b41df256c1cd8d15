/*
 * Holds the shared compile-time names and limits the plugin relies on: namespaced keys, plugin
 * setting keys with their defaults and allowed ranges, Kubernetes state, pool, size and action
 * strings, pod, secret and volume-claim values, scheduling labels and event limits. Several keys
 * are built by joining other constants, so changing a base value changes every key derived from
 * it. The class holds only static constants and cannot be instantiated.
 */
package io.raldavio.ksb;

public final class Constants {
    // General
    public static final String NAMESPACE = "io.raldavio.ksb";
    /**
     * Used as the prefix of the pod label keys below, e.g. "ksb.raldavio.io/name".
     */
    public static final String REVERSED_NAMESPACE = "ksb.raldavio.io";
    /**
     * Joined with NAMESPACE and a dot to form PLUGIN_KEY.
     */
    public static final String ARTIFACT = "kubernetes-plugin";
    /**
     * Resolves to "io.raldavio.ksb.kubernetes-plugin". KubernetesAgentsPlugin matches
     * PluginEnabledEvent keys against this value, so if it differs from the real plugin key the
     * jobs never launch.
     */
    public static final String PLUGIN_KEY = NAMESPACE + "." + ARTIFACT;
    /**
     * Job keys share the namespace prefix, e.g. "io.raldavio.ksb.cluster-monitor".
     */
    public static final String JOB_CLUSTER_MONITOR = NAMESPACE + ".cluster-monitor";
    public static final String JOB_INSTANCE_MONITOR = NAMESPACE + ".instance-monitor";
    public static final String JOB_EVENT_CLEANER = NAMESPACE + ".event-cleaner";
    /**
     * MIME type with an explicit UTF-8 charset, ready to set as a response content type.
     */
    public static final String CONTENT_TYPE_HTML = "text/html;charset=utf-8";
    /**
     * A limit of 40 characters.
     */
    public static final int TABLE_FIELD_MAX_DISPLAY_LENGTH = 40;
    public static final String IPV4_LOCALHOST = "127.0.0.1";
    /**
     * The IPv6 loopback is written in full, uncompressed form, so a plain string comparison
     * against the short form "::1" would not match it.
     */
    public static final String IPV6_LOCALHOST = "0:0:0:0:0:0:0:1";
    /**
     * Equals 60 × 1000. For example, the default idle time of 15 minutes becomes 15 × 60000 =
     * 900000 ms.
     */
    public static final int MILLIS_IN_MINUTE = 60000;
    public static final String UNKNOWN_USERNAME = "UNKNOWN";
    public static final String SCHEDULER_USERNAME = "SCHEDULER";
    public static final String TASK_USERNAME = "TASK";
    /**
     * A default result count of 10.
     */
    public static final int DEFAULT_SEARCH_LIMIT = 10;

    // Plugin settings
    public static final String SETTING_SCOPE_INSTANCE = "instance";
    /**
     * The setting keys below end in _MIN because their values are in minutes. The idle default of
     * 15 lies inside the allowed range of 1 to 240 minutes (up to four hours).
     */
    public static final String SETTING_INSTANCE_IDLE_TIME_MIN = "setting-instance-idle-time";
    public static final int DEFAULT_INSTANCE_IDLE_TIME_MIN = 15;
    public static final int MIN_INSTANCE_IDLE_TIME_MIN = 1;
    public static final int MAX_INSTANCE_IDLE_TIME_MIN = 240;
    /**
     * The default grace period of 15 minutes lies inside the allowed range of 5 to 60 minutes.
     */
    public static final String SETTING_INSTANCE_GRACE_PERIOD_MIN = "setting-instance-grace-period";
    public static final int DEFAULT_INSTANCE_GRACE_PERIOD_MIN = 15;
    public static final int MIN_INSTANCE_GRACE_PERIOD_MIN = 5;
    public static final int MAX_INSTANCE_GRACE_PERIOD_MIN = 60;
    /**
     * This setting holds one of the two mode strings below.
     */
    public static final String SETTING_INSTANCE_AUTO_START_MODE = "setting-instance-auto-start-mode";
    public static final String INSTANCE_AUTO_START_MODE_CONSERVATIVE = "conservative";
    public static final String INSTANCE_AUTO_START_MODE_AGGRESSIVE = "aggressive";
    /**
     * Refers to the conservative constant itself, so renaming that value also changes the default.
     */
    public static final String DEFAULT_INSTANCE_AUTO_START_MODE = INSTANCE_AUTO_START_MODE_CONSERVATIVE;

    // Kubernetes
    public static final int AGENT_NAME_SUFFIX_LENGTH = 5;
    /**
     * "default" is the namespace Kubernetes uses when none is given.
     */
    public static final String KUBE_DEFAULT_NAMESPACE = "default";
    /**
     * A 5 s limit to connect and a 20 s limit per request, so a request may run four times longer
     * than connecting.
     */
    public static final int KUBE_CONNECTION_TIMEOUT_MS = 5000;
    public static final int KUBE_REQUEST_TIMEOUT_MS = 20000;
    public static final String KUBE_AUTH_STRATEGY_CLIENT_CERTIFICATE = "client_certificate";
    public static final String KUBE_AUTH_STRATEGY_TOKEN = "token";
    public static final String KUBE_DEFAULT_INSTANCE_NAME_PREFIX = "kubernetes-agent";
    /**
     * The stored strings differ from the constant names: ONLINE is "connected" and OFFLINE is
     * "disconnected". Compare against these constants, not against the words in their names.
     */
    public static final String KUBE_CLUSTER_STATE_UNKNOWN = "unknown";
    public static final String KUBE_CLUSTER_STATE_ONLINE = "connected";
    public static final String KUBE_CLUSTER_STATE_OFFLINE = "disconnected";
    public static final String KUBE_CLUSTER_PURPOSE_AGENTS = "agents";
    public static final String KUBE_CLUSTER_PURPOSE_BUILDS = "builds";
    /**
     * Seven instance state strings, all lower-case.
     */
    public static final String KUBE_INSTANCE_STATE_CREATED = "created";
    public static final String KUBE_INSTANCE_STATE_DEPLOYING = "deploying";
    public static final String KUBE_INSTANCE_STATE_LOADING = "loading";
    public static final String KUBE_INSTANCE_STATE_ACTIVE = "active";
    public static final String KUBE_INSTANCE_STATE_INACTIVE = "inactive";
    public static final String KUBE_INSTANCE_STATE_ERROR = "error";
    public static final String KUBE_INSTANCE_STATE_DELETED = "deleted";
    public static final String KUBE_INSTANCE_POOL_MANUAL = "manual";
    public static final String KUBE_INSTANCE_POOL_AUTOMATIC = "automatic";
    public static final String KUBE_INSTANCE_POOL_TASK = "task";
    public static final String KUBE_INSTANCE_SIZE_SMALL = "small";
    public static final String KUBE_INSTANCE_SIZE_MEDIUM = "medium";
    public static final String KUBE_INSTANCE_SIZE_LARGE = "large";
    public static final String KUBE_INSTANCE_ACTION_START = "start";
    public static final String KUBE_INSTANCE_ACTION_STOP = "stop";
    public static final String KUBE_INSTANCE_ACTION_EDIT = "edit";
    public static final String KUBE_INSTANCE_ACTION_DELETE = "delete";
    public static final String KUBE_INSTANCE_ACTION_PURGE = "purge";
    /**
     * KUBE_CAPABILITY_AGENT has the same value as KUBE_DEFAULT_INSTANCE_NAME_PREFIX. The other
     * three capability keys extend it with a hyphenated suffix.
     */
    public static final String KUBE_CAPABILITY_AGENT = "kubernetes-agent";
    public static final String KUBE_CAPABILITY_AGENT_NAME = "kubernetes-agent-name";
    public static final String KUBE_CAPABILITY_AGENT_POOL = "kubernetes-agent-pool";
    public static final String KUBE_CAPABILITY_AGENT_OS = "kubernetes-agent-os";
    /**
     * These are the waiting-state reasons Kubernetes reports for containers. They are
     * case-sensitive and must match exactly.
     */
    public static final String KUBE_CONTAINER_ERROR_IMAGE_PULL = "ErrImagePull";
    public static final String KUBE_CONTAINER_ERROR_IMAGE_PULL_BACKOFF = "ImagePullBackOff";
    public static final String KUBE_CONTAINER_ERROR_CRASH_LOOP_BACKOFF = "CrashLoopBackOff";
    /**
     * Kubernetes reports "Unschedulable" as the reason on the PodScheduled condition when that
     * condition's status is "False".
     */
    public static final String KUBE_POD_ERROR_UNSCHEDULABLE = "Unschedulable";
    public static final String KUBE_POD_CONDITION_TYPE_SCHEDULED = "PodScheduled";
    public static final String KUBE_POD_CONDITION_STATUS_FALSE = "False";

    // Bamboo Pod
    public static final String POD_VOLUME_AGENT_HOME_NAME = "bamboo-agent-home";
    public static final String POD_VOLUME_AGENT_HOME_LINUX_MOUNT_PATH = "/home/bamboo/bamboo-agent-home";
    /**
     * The doubled backslashes are Java escapes. At runtime the path reads
     * c:\Users\bamboo\bamboo-agent-home.
     */
    public static final String POD_VOLUME_AGENT_HOME_WINDOWS_MOUNT_PATH = "c:\\Users\\bamboo\\bamboo-agent-home";
    public static final String POD_VOLUME_DOCKER_LIB_NAME = "docker-lib";
    public static final String POD_VOLUME_DOCKER_LIB_MOUNT_PATH = "/var/lib/docker";
    public static final String POD_VOLUME_DOCKER_CERTS_NAME = "docker-certs";
    /**
     * The mount path is the "client" subdirectory of POD_VOLUME_DOCKER_CERTS_DIR.
     */
    public static final String POD_VOLUME_DOCKER_CERTS_MOUNT_PATH = "/certs/client";
    public static final String POD_VOLUME_DOCKER_CERTS_DIR = "/certs";
    /**
     * Label keys take the form "ksb.raldavio.io/<key>", e.g. "ksb.raldavio.io/managed-by".
     */
    public static final String POD_LABEL_NAME = REVERSED_NAMESPACE + "/name";
    public static final String POD_LABEL_INSTANCE = REVERSED_NAMESPACE + "/instance";
    public static final String POD_LABEL_MANAGED_BY = REVERSED_NAMESPACE + "/managed-by";
    public static final String POD_LABEL_SERVER_ID = REVERSED_NAMESPACE + "/server-id";
    /**
     * The value paired with the POD_LABEL_MANAGED_BY key.
     */
    public static final String POD_MANAGED_BY = "bamboo";
    /**
     * Kubernetes policy values are case-sensitive. A dnsPolicy of "None" requires the pod to
     * supply its own dnsConfig nameservers.
     */
    public static final String POD_RESTART_POLICY_ON_FAILURE = "OnFailure";
    public static final String POD_DNS_POLICY_NONE = "None";
    public static final String POD_IMAGE_PULL_POLICY_ALWAYS = "Always";
    /**
     * A boxed Long rather than a primitive, holding user id 1000.
     */
    public static final Long POD_BAMBOO_UID = 1000L;
    public static final String POD_DNS_NAMESERVER_1 = "8.8.8.8";
    public static final String POD_DNS_NAMESERVER_2 = "8.8.4.4";
    /**
     * The five standard Kubernetes pod phases, spelled exactly as the API reports them.
     */
    public static final String POD_PHASE_PENDING = "Pending";
    public static final String POD_PHASE_RUNNING = "Running";
    public static final String POD_PHASE_SUCCEEDED = "Succeeded";
    public static final String POD_PHASE_FAILED = "Failed";
    public static final String POD_PHASE_UNKNOWN = "Unknown";
    public static final String POD_ENV_SECURITY_TOKEN = "SECURITY_TOKEN";
    public static final String POD_CONTAINER_DOCKER_NAME = "docker";
    public static final String POD_CONTAINER_AGENT_NAME = "bamboo-agent";

    // Secrets
    public static final String SECRET_DOCKER_TYPE = "kubernetes.io/dockerconfigjson";
    public static final String SECRET_DOCKER_DATA_KEY = ".dockerconfigjson";

    // Persistent Volume Claim
    public static final String PVC_ACCESS_MODE_RWO = "ReadWriteOnce";
    /**
     * "storage" is the resource name a volume claim requests. The default size of 10 GB lies
     * within the allowed range of 1 to 1024 GB.
     */
    public static final String PVC_REQUEST_STORAGE = "storage";
    public static final int PVC_DEFAULT_STORAGE_SIZE_GB = 10;
    public static final int PVC_MIN_STORAGE_SIZE_GB = 1;
    public static final int PVC_MAX_STORAGE_SIZE_GB = 1024;

    // Scheduling
    public static final String NODE_SELECTOR_OS = "kubernetes.io/os";
    public static final String NODE_SELECTOR_OS_LINUX = "linux";
    public static final String NODE_SELECTOR_OS_WINDOWS = "windows";

    // Events
    public static final int MAX_EVENT_COUNT = 100;
    public static final int MAX_EVENT_MESSAGE_LENGTH = 250;
    /**
     * Subjects are upper-case, while event types are lower-case snake_case.
     */
    public static final String EVENT_SUBJECT_CLUSTER = "CLUSTER";
    public static final String EVENT_SUBJECT_INSTANCE = "INSTANCE";
    public static final String EVENT_CLUSTER_ONLINE = "cluster_online";
    public static final String EVENT_CLUSTER_OFFLINE = "cluster_offline";
    /**
     * The stored value is "instance_transition", not "instance_state".
     */
    public static final String EVENT_INSTANCE_STATE = "instance_transition";
    public static final String EVENT_INSTANCE_ACTION = "instance_action";
    public static final String EVENT_INSTANCE_DELETE = "instance_delete";

    private Constants() {
    }
}
