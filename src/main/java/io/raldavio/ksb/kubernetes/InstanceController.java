package io.raldavio.ksb.kubernetes;

import com.atlassian.bamboo.ResultKey;

import io.raldavio.ksb.utils.exceptions.InstanceException;

/**
 * Every operation can fail with the checked InstanceException.
 */
public interface InstanceController {
    void controlAll() throws InstanceException;

    /**
     * Starts from a Bamboo ResultKey; the other operations take an instance id and the actor.
     */
    void startAndControl(ResultKey resultKey) throws InstanceException;

    void control(String instanceId) throws InstanceException;

    void startInstance(String instanceId, String actor) throws InstanceException;

    void stopInstance(String instanceId, String actor) throws InstanceException;

    void deleteInstance(String instanceId, String actor) throws InstanceException;

    void purgeInstance(String instanceId, String actor) throws InstanceException;
}
