// Stand-in for Minecraft's CollisionContext: only the members this project calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() { };

    /** empty() */
    static CollisionContext m_82749_() { return EMPTY; }
}
