// Stand-in for Minecraft's GameTest: only the members this project calls.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a game-test method: template (m_177046_), timeout in ticks (m_177042_), batch (m_177043_). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String m_177046_() default "";

    int m_177042_() default 100;

    String m_177043_() default "defaultBatch";
}
