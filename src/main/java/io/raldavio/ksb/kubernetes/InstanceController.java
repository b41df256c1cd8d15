package io.raldavio.ksb.kubernetes;

import com.atlassian.bamboo.ResultKey;

import io.raldavio.ksb.utils.exceptions.InstanceException;

/**
 * Every operation can fail with the checked InstanceException.
 */
public interface InstanceController {
    void controlAll() throws InstanceException;

    /**
     * Starts from a Bamboo ResultKey; the other operations take an instance id and image key.
     */
    void startAndControl(ResultKey resultKey) throws InstanceException;

    void control(String instanceId) throws InstanceException;

    void startInstance(String instanceId, String imageKey) throws InstanceException;

    void stopInstance(String instanceId, String imageKey) throws InstanceException;

    void deleteInstance(String instanceId, String imageKey) throws InstanceException;

    void purgeInstance(String instanceId, String imageKey) throws InstanceException;
}
