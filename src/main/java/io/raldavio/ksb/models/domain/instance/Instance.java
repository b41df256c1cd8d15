package io.raldavio.ksb.models.domain.instance;

/**
 * All fields are public. The no-argument constructor leaves them null, false or 0.
 */
public class Instance {

  public String id;

  public String name;

  public String clusterId;

  public String imageId;

  public InstancePool pool;

  public boolean stopWhenIdle;

  public InstanceSize size;

  public int storage;

  public String storageClass;

  public String nodeAssignment;

  /**
   * A brief, computer-readable name for the instance state.
   */
  public InstanceState currentState;

  /**
   * The state that the instance is trying to reach.
   */
  public InstanceState desiredState;

  /**
   * Timestamp in milliseconds since the Unix epoch when the instance started,
   * or null.
   */
  public Long startedAt;

  /**
   * Descriptive message for the current state. This may contain details of an error that has occured.
   */
  public String stateMessage;

  public Instance() {

  }

  /**
   * Parameter order differs from field order: the two states and startedAt come right after
   * imageId, before pool. Swapping the two InstanceState arguments still compiles.
   */
  public Instance(String id, String name, String clusterId, String imageId, InstanceState currentState,
      InstanceState desiredState, Long startedAt, InstancePool pool, boolean stopWhenIdle,
      InstanceSize size, int storage, String storageClass, String nodeAssignment, String stateMessage) {
    this.id = id;
    this.name = name;
    this.clusterId = clusterId;
    this.imageId = imageId;
    this.currentState = currentState;
    this.desiredState = desiredState;
    this.startedAt = startedAt;
    this.pool = pool;
    this.stopWhenIdle = stopWhenIdle;
    this.size = size;
    this.storage = storage;
    this.storageClass = storageClass;
    this.nodeAssignment = nodeAssignment;
    this.stateMessage = stateMessage;
  }

}
