/*
 * Drives each stored instance toward its desired state by running an ordered chain of adapter
 * steps and saving the resulting current state in the repository. The start, stop and delete
 * actions, controlAll and startAndControl each either set a desired state or ask the optimizer
 * whether to start or stop, and then all funnel into control. control looks the instance up by id,
 * applies any optimizer stop, and dispatches on desiredState. Every public entry point first
 * checks that the node lifecycle state is RUNNING and otherwise logs and returns. State changes
 * are saved through updateInstance and announced by the event service, and transition events go
 * out only when the state or error message changes.
 */
package io.raldavio.ksb.kubernetes.impl;

import com.atlassian.bamboo.NodeLifecycleState;
import com.atlassian.bamboo.ResultKey;
import com.atlassian.bamboo.server.NodeStatusProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.ksb.Constants;
import io.raldavio.ksb.kubernetes.InstanceAdapter;
import io.raldavio.ksb.kubernetes.InstanceController;
import io.raldavio.ksb.kubernetes.InstanceOptimizer;
import io.raldavio.ksb.kubernetes.models.OptimizerStopResult;
import io.raldavio.ksb.models.domain.instance.Instance;
import io.raldavio.ksb.models.domain.instance.InstanceAction;
import io.raldavio.ksb.models.domain.instance.InstanceState;
import io.raldavio.ksb.models.domain.instance.InstanceStepResult;
import io.raldavio.ksb.repositories.InstanceRepository;
import io.raldavio.ksb.services.EventService;
import io.raldavio.ksb.services.TimeKeeper;
import io.raldavio.ksb.utils.exceptions.InstanceException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("instanceController")
@SuppressWarnings("PMD.CouplingBetweenObjects")
public class InstanceControllerImpl implements InstanceController {
  private static final Logger logger = LoggerFactory.getLogger(InstanceControllerImpl.class);

  private final NodeStatusProvider nodeStatusProvider;
  private final TimeKeeper timeKeeper;
  private final InstanceRepository instanceRepository;
  private final InstanceAdapter instanceAdapter;
  private final InstanceOptimizer instanceOptimizer;
  private final EventService eventService;

  @Autowired
  public InstanceControllerImpl(
      final @BambooImport NodeStatusProvider nodeStatusProvider,
      final TimeKeeper timeKeeper,
      final InstanceRepository instanceRepository,
      final InstanceAdapter instanceAdapter,
      final InstanceOptimizer instanceOptimizer,
      final EventService eventService
  ) {
    this.nodeStatusProvider = nodeStatusProvider;
    this.timeKeeper = timeKeeper;
    this.instanceRepository = instanceRepository;
    this.instanceAdapter = instanceAdapter;
    this.instanceOptimizer = instanceOptimizer;
    this.eventService = eventService;
  }

  @Override
  public void controlAll() throws InstanceException {
    // Any lifecycle state other than RUNNING turns the whole pass into a logged no-op.
    if (cannotControlInstances()) {
      logger.info("Skipping controlAll");
      return;
    }

    final long start = timeKeeper.utcNowMs();
    final List<Instance> instances = instanceRepository.getAll();
    logger.info("Controlling {} instance(s)", instances.size());
    // control looks each instance up again by id instead of using the listed object, and an
    // exception from one instance ends the loop for all the ones after it.
    for (Instance instance : instances) {
      control(instance.id);
    }
    final long stop = timeKeeper.utcNowMs();
    // Dividing by 1000.0 keeps fractions, so a start of 1000 ms and a stop of 3500 ms log 2.5
    // seconds.
    final double delta = ((stop - start) / 1000.0);
    logger.info("Done controlling after: {} seconds", delta);
  }

  @Override
  public void startAndControl(final ResultKey resultKey) throws InstanceException {
    if (cannotControlInstances()) {
      logger.info("Skipping startAndControl");
      return;
    }

    final List<Instance> instances = instanceRepository.getAll();
    final Instance instanceToStart = instanceOptimizer.toStart(instances, resultKey);
    // A null from the optimizer means no instance should be woken, so nothing is saved, published
    // or controlled.
    if (instanceToStart != null) {
      logger.debug("Starting instance {}", instanceToStart.name);
      // The ACTIVE desired state and startedAt are saved before control runs, because control
      // reads the instance from the repository by id.
      startInstance(instanceToStart);
      eventService.publishInstanceAction(instanceToStart.name, InstanceAction.START, Constants.SCHEDULER_USERNAME);
      control(instanceToStart.id);
    }
  }

  @Override
  @SuppressWarnings("PMD.GuardLogStatement")
  public void control(final String instanceId) throws InstanceException {
    if (cannotControlInstances()) {
      logger.info("Skipping control");
      return;
    }

    logger.debug("Controlling instance {}", instanceId);
    final Instance instance = getInstance(instanceId);

    // stopInstance changes desiredState on this same object to INACTIVE, so the switch below runs
    // the inactive chain in the same pass.
    final OptimizerStopResult result = instanceOptimizer.shouldStop(instance);
    if (result.shouldStop) {
      stopInstance(instance);
      eventService.publishInstanceAction(
          instance.name,
          InstanceAction.STOP,
          Constants.SCHEDULER_USERNAME,
          result.reason
      );
    }

    final InstanceState desiredState = instance.desiredState;
    switch (desiredState) {
      case ACTIVE:
        controlActiveState(instance);
        break;
      case INACTIVE:
        controlInactiveState(instance);
        break;
      case DELETED:
        controlDeletedState(instance);
        break;
      default:
        // Only ACTIVE, INACTIVE and DELETED are valid desired states; any other value, such as
        // ERROR, ends up here.
        throw new InstanceException("Invalid desired state: %s", desiredState);
    }
  }

  @Override
  public void startInstance(
      final String instanceId,
      final String actor
  ) throws InstanceException {
    // The start, stop and delete actions only record a desired state, publish the action under the
    // given actor, and reconcile at once through updateAndControl.
    updateAndControl(instanceId, InstanceState.ACTIVE, InstanceAction.START, actor);
  }

  @Override
  public void stopInstance(
      final String instanceId,
      final String actor
  ) throws InstanceException {
    updateAndControl(instanceId, InstanceState.INACTIVE, InstanceAction.STOP, actor);
  }

  @Override
  public void deleteInstance(
      final String instanceId,
      final String actor
  ) throws InstanceException {
    updateAndControl(instanceId, InstanceState.DELETED, InstanceAction.DELETE, actor);
  }

  @Override
  public void purgeInstance(
      final String instanceId,
      final String actor
  ) throws InstanceException {
    // Purging removes only the repository record and runs none of the adapter teardown steps that
    // controlDeletedState performs.
    if (cannotControlInstances()) {
      logger.info("Skipping purgeInstance");
      return;
    }

    final Instance instance = instanceRepository.get(instanceId);
    if (instance == null) {
      // The not-found check sits outside the try, so this exception is thrown as is. Any exception
      // from delete is wrapped with its own message.
      throw new InstanceException("Could not find instance: %s", instanceId);
    }
    try {
      final boolean deleted = instanceRepository.delete(instanceId);
      if (deleted) {
        // The PURGE event is published only when delete reports that a record was removed.
        eventService.publishInstanceAction(instance.name, InstanceAction.PURGE, actor);
      }
    } catch (Exception ex) {
      throw new InstanceException(ex.getMessage(), ex);
    }
  }

  private void updateAndControl(
      final String instanceId,
      final InstanceState desiredState,
      final InstanceAction action,
      final String actor
  ) throws InstanceException {
    if (cannotControlInstances()) {
      logger.info("Skipping updateAndControl");
      return;
    }

    final Instance instance = instanceRepository.get(instanceId);
    if (instance == null) {
      throw new InstanceException("Could not find instance: %s", instanceId);
    }
    instance.desiredState = desiredState;
    // startedAt is reset only when starting; the optimizer measures its grace period for agentless
    // automatic instances from this value.
    if (desiredState == InstanceState.ACTIVE) {
      instance.startedAt = timeKeeper.utcNowMs();
    }

    // The new desired state must be saved before control runs, because control fetches the
    // instance again by id.
    updateInstance(instance);
    eventService.publishInstanceAction(instance.name, action, actor);
    control(instance.id);
  }

  @SuppressWarnings("PMD.AvoidFinalLocalVariable")
  private void controlActiveState(final Instance instance) throws InstanceException {
    // Steps run in a fixed order and the first failure records ERROR and stops the chain. A
    // pending pod gives DEPLOYING and a pending agent gives LOADING, and a later control call runs
    // the whole chain again from the top.
    InstanceStepResult result;

    result = instanceAdapter.validateContext(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensureImagePullSecretCreated(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensurePvcCreated(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensurePodCreated(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensurePodRunning(instance);
    // Pending is checked before failure, so a pending result never counts as an error.
    if (result.isPending()) {
      setState(instance, InstanceState.DEPLOYING);
      return;
    } else if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensureAgentOnline(instance);
    if (result.isPending()) {
      setState(instance, InstanceState.LOADING);
      return;
    } else if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensureAgentEnabled(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    setState(instance, InstanceState.ACTIVE);
  }

  @SuppressWarnings({"CheckStyle", "PMD.AvoidFinalLocalVariable"})
  private void controlInactiveState(final Instance instance) throws InstanceException {
    InstanceStepResult result;

    // An instance still in CREATED gets no adapter calls and keeps its state unchanged.
    if (instance.currentState == InstanceState.CREATED) {
      return;
    }

    result = instanceAdapter.validateContext(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensureAgentDisabled(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    // Unlike the deleted chain, this one leaves the PVC in place, so a later start can find it
    // still present.
    result = instanceAdapter.ensurePodRemoved(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensureImagePullSecretRemoved(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    setState(instance, InstanceState.INACTIVE);
  }

  @SuppressWarnings({"CheckStyle", "PMD.AvoidFinalLocalVariable"})
  private void controlDeletedState(final Instance instance) throws InstanceException {
    InstanceStepResult result;

    result = instanceAdapter.validateContext(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    // Teardown goes agent, pod, PVC, then pull secret, and the record is removed only after every
    // step succeeds.
    result = instanceAdapter.ensureAgentRemoved(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensurePodRemoved(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensurePvcRemoved(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    result = instanceAdapter.ensureImagePullSecretRemoved(instance);
    if (result.isFailure()) {
      setErrorState(instance, result.getErrorMessage());
      return;
    }

    // A failure here is recorded as ERROR rather than thrown, and no delete event is published.
    try {
      instanceRepository.delete(instance.id);
    } catch (Exception ex) {
      final String message = String.format(
          "Could not remove instance %s from database: %s",
          instance.name,
          ex.getMessage()
      );
      setErrorState(instance, message);
      return;
    }

    // A successful delete publishes a delete event instead of a state transition, and no DELETED
    // current state is ever saved.
    eventService.publishInstanceDelete(instance.name);
  }

  private void setErrorState(
      final Instance instance,
      final String message
  ) throws InstanceException {
    final InstanceState currentState = instance.currentState;
    final String currentMessage = instance.stateMessage;
    // The ERROR state and message are saved on every call, even when nothing has changed.
    instance.currentState = InstanceState.ERROR;
    instance.stateMessage = message;
    updateInstance(instance);

    // If the instance was already ERROR with message "x", a repeat "x" sends no event, while "y"
    // sends an ERROR-to-ERROR transition. When the previous state is not ERROR, the messages are
    // not compared.
    final boolean isNew = currentState != InstanceState.ERROR || !currentMessage.equals(message);
    if (isNew) {
      // Only send event when it is a new message
      eventService.publishInstanceStateTransition(
          instance.name,
          currentState,
          InstanceState.ERROR,
          message
      );
    }
  }

  private void setState(
      final Instance instance,
      final InstanceState state
  ) throws InstanceException {
    final InstanceState currentState = instance.currentState;
    instance.currentState = state;
    // Clearing the message keeps a past error text from staying on an instance that has recovered.
    instance.stateMessage = null;
    updateInstance(instance);

    // Repeated passes that find ACTIVE again still save the instance but publish nothing.
    if (currentState != state) {
      eventService.publishInstanceStateTransition(instance.name, currentState, state, null);
    }
  }

  /**
   * This overload only saves the change; the caller is responsible for publishing the event and
   * calling control.
   */
  private void startInstance(final Instance instance) throws InstanceException {
    instance.desiredState = InstanceState.ACTIVE;
    instance.startedAt = timeKeeper.utcNowMs();
    updateInstance(instance);
  }

  /**
   * startedAt is left unchanged when stopping.
   */
  private void stopInstance(final Instance instance) throws InstanceException {
    instance.desiredState = InstanceState.INACTIVE;
    updateInstance(instance);
  }

  /**
   * Any repository failure is turned into an InstanceException, so callers handle a single
   * exception type.
   */
  private void updateInstance(final Instance instance) throws InstanceException {
    try {
      instanceRepository.update(instance.id, instance);
    } catch (Exception ex) {
      throw new InstanceException(ex);
    }
  }

  private Instance getInstance(final String instanceId) throws InstanceException {
    final Instance instance = instanceRepository.get(instanceId);
    if (instance == null) {
      // The formatted message carries the requested id.
      final String message = String.format("Could not find instance %s", instanceId);
      throw new InstanceException(message);
    }
    return instance;
  }

  private boolean cannotControlInstances() {
    // The node status is queried on every call, so a change in lifecycle state takes effect at the
    // next entry point.
    final NodeLifecycleState lifecycleState = nodeStatusProvider
        .getNodeStatusInfo()
        .getNodeLifecycleState();
    return lifecycleState != NodeLifecycleState.RUNNING;
  }
}
