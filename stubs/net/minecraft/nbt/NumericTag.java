// Stand-in for Minecraft's NumericTag: only the members this project calls.
package net.minecraft.nbt;

/** Base of the number tags; getters convert between the number kinds. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() { return getAsNumber().longValue(); }

    public int getAsInt() { return getAsNumber().intValue(); }

    public short getAsShort() { return getAsNumber().shortValue(); }

    public byte getAsByte() { return getAsNumber().byteValue(); }

    @Override
    public String m_7916_() {
        return getAsNumber().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }
}
