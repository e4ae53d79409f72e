// Stand-in for Minecraft's FoodData: only the members this project calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5f;

    public int m_38702_() { return foodLevel; }               // getFoodLevel
    public void m_38705_(int level) { foodLevel = level; }    // setFoodLevel
    public float m_38722_() { return saturationLevel; }       // getSaturationLevel
}
