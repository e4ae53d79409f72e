// Stand-in for Minecraft's Axis: only the members this project calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis: turns an angle into a JOML quaternion. */
@FunctionalInterface
public interface Axis {
    Axis f_252436_ = radians -> new Quaternionf().rotationY(radians);

    Quaternionf m_252961_(float radians);

    default Quaternionf m_252977_(float degrees) {
        return m_252961_((float) Math.toRadians(degrees));
    }
}
