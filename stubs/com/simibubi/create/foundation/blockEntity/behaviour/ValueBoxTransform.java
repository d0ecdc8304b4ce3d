// Stand-in for Create's ValueBoxTransform (com.simibubi.create.foundation.blockEntity.behaviour): where a value box sits.
package com.simibubi.create.foundation.blockEntity.behaviour;

/**
 * Empty in this stub; Create's class positions and rotates the value box.
 */
public abstract class ValueBoxTransform {}
