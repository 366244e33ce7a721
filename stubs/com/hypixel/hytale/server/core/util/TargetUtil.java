// Stand-in for the game server's API, not its real code: what an entity looks at.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class TargetUtil {
    private static final double EYE_HEIGHT = 1.6;
    private static final double STEP = 0.05;

    /**
     * The first solid block along the entity's horizontal look direction from its eyes within
     * maxDistance, else null. Yaw 0 looks toward -Z.
     */
    public static Vector3i getTargetBlock(Ref<EntityStore> ref, double maxDistance, Store<EntityStore> store) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        World world = store.getOwner().getWorld();
        Vector3d eye = new Vector3d(transform.getPosition()).add(0, EYE_HEIGHT, 0);
        double yaw = transform.getRotation().getYaw();
        for (double d = 0; d <= maxDistance; d += STEP) {
            Vector3i block = new Vector3i((int) Math.floor(eye.x - Math.sin(yaw) * d), (int) Math.floor(eye.y),
                (int) Math.floor(eye.z - Math.cos(yaw) * d));
            if (world.isSolid(block)) return block;
        }
        return null;
    }
}
