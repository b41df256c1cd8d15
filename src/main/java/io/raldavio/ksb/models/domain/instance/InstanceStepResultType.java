/*
 * The three outcomes an InstanceStepResult can report.
 */
package io.raldavio.ksb.models.domain.instance;

public enum InstanceStepResultType {
    SUCCESS,
    PENDING,
    FAILURE;
}
