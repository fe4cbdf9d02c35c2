package com.lanvotro.coverage;

/**
 * Describes a single method to be generated.  Instances are collected as pending while a
 * class is instrumented, and a method is emitted for each of them once the class has been
 * fully visited.
 */
class MethodSpec {
  private String name;
  private String descriptor;
  private String ownerName;
  private String targetName;
  private String targetDescriptor;

  /**
   * Evaluates the equality of {@code other} to the current {@link MethodSpec}.
   *
   * <p>Two specs are equal when their method names and descriptors match; like
   * {@link #hashCode()}, this method only considers {@link #getName()} and
   * {@link #getDescriptor()}.
   *
   * <p>This method <b>does not</b> compare the owner and target names/descriptors.
   *
   * @param other compare to this object
   * @return {@code true} if {@code other} has the same method name and descriptor, {@code
   *         false} in all other cases.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MethodSpec)) {
      return false;
    }
    MethodSpec o = (MethodSpec) other;
    return getName().equals(o.getName())
        && getDescriptor().equals(o.getDescriptor());
  }

  public int hashCode() {
    return (getName() + getDescriptor()).hashCode();
  }

  /**
   * Set the new method's full name.
   * @param name the new method's full name.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the name of the new instrumented method.
   * @return the name of the new instrumented method
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the descriptor of the new method to the provided descriptor.
   * @param descriptor the descriptor of the new method
   */
  public void setDescriptor(String descriptor) {
    this.descriptor = descriptor;
  }

  /**
   * Returns the descriptor of the new instrumented method.
   * @return the descriptor of the new instrumented method
   */
  public String getDescriptor() {
    return descriptor;
  }

  /**
   * Sets the owner name used by the new method.
   * @param ownerName the owner name
   */
  public void setOwnerName(String ownerName) {
    this.ownerName = ownerName;
  }

  /**
   * Returns the owner name used by the new method.
   * @return the owner name
   */
  public String getOwnerName() {
    return ownerName;
  }

  /**
   * Sets the name of the method that the new method calls.
   * @param targetName the called method name.
   */
  public void setTargetName(String targetName) {
    this.targetName = targetName;
  }

  /**
   * Returns the name of the method that the new method calls.
   * @return the name of the method that the new method calls.
   */
  public String getTargetName() {
    return targetName;
  }

  /**
   * Sets the descriptor of the method that the new method calls.
   * @param targetDescriptor the called method descriptor
   */
  public void setTargetDescriptor(String targetDescriptor) {
    this.targetDescriptor = targetDescriptor;
  }

  /**
   * Returns the descriptor of the method that the new method calls.
   * @return the called method descriptor
   */
  public String getTargetDescriptor() {
    return targetDescriptor;
  }
}
