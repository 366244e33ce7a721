// Stand-in for the game server's API, not its real code: an entity's position and rotation.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;

import org.joml.Vector3d;

public class TransformComponent {
    private static final ComponentType<TransformComponent> TYPE = new ComponentType<>(null);
    private final Vector3d position;
    private final Rotation3f rotation;

    public TransformComponent(Vector3d position, Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public static ComponentType<TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }
}
