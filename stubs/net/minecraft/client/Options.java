// Stand-in for Minecraft's Options: only the members this project calls.
package net.minecraft.client;

/** The client settings the project reads or sets. */
public class Options {
    /** Hide server addresses in the server list. */
    public boolean f_92124_;
    /** HUD hidden (F1). */
    public boolean f_92062_;
    private final OptionInstance<Boolean> touchscreen = new OptionInstance<>(false);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);

    public OptionInstance<Boolean> m_231828_() {
        return touchscreen;
    }

    public OptionInstance<Double> m_231927_() {
        return gamma;
    }
}
