/*
 * Declares the lifecycle steps that an adapter runs on one Instance, each reporting its outcome as
 * an InstanceStepResult.
 */
package io.raldavio.ksb.kubernetes;

import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstanceStepResult;

public interface InstanceAdapter {
    InstanceStepResult validateContext(Instance instance);

    /**
     * The image pull secret, PVC and pod each have a matching ensure-created step here and an
     * ensure-removed step below, so setup and teardown cover the same resources.
     */
    InstanceStepResult ensureImagePullSecretCreated(Instance instance);

    InstanceStepResult ensurePvcCreated(Instance instance);

    InstanceStepResult ensurePodCreated(Instance instance);

    InstanceStepResult ensurePodRunning(Instance instance);

    InstanceStepResult ensureAgentOnline(Instance instance);

    InstanceStepResult ensureAgentEnabled(Instance instance);

    InstanceStepResult ensureAgentDisabled(Instance instance);

    InstanceStepResult ensureAgentRemoved(Instance instance);

    InstanceStepResult ensurePodRemoved(Instance instance);

    InstanceStepResult ensureImagePullSecretRemoved(Instance instance);

    InstanceStepResult ensurePvcRemoved(Instance instance);
}
