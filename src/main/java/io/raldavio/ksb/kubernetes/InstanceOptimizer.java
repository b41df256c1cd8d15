/*
 * Picks which candidate Instance to start for a build result key, and judges whether a given
 * candidate should stop.
 */
package io.raldavio.ksb.kubernetes;

import com.atlassian.bamboo.ResultKey;

import io.raldavio.ksb.kubernetes.models.OptimizerStopResult;
import io.raldavio.ksb.models.domain.instance.Instance;

import java.util.List;

public interface InstanceOptimizer {
    Instance toStart(List<Instance> candidates, ResultKey resultKey);

    OptimizerStopResult shouldStop(Instance candidate);
}
