// Stand-in for Minecraft's BlockBehaviour: only the members this project calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** What every block shares: its properties. The overridable behaviour is on Block. */
public abstract class BlockBehaviour {
    private final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    /** Block settings: plain values, chainable. */
    public static class Properties {
        /**
         * With no map colour set, this stays null, where Minecraft's default is the colour NONE.
         */
        private MapColor mapColor;
        private float destroyTime;
        private float explosionResistance;
        /**
         * With no sound set, this stays null, where Minecraft defaults to the stone sound.
         */
        private SoundType soundType;
        private boolean canOcclude = true;
        private boolean hasCollision = true;
        private boolean isAir;
        private PushReaction pushReaction = PushReaction.NORMAL;

        protected Properties() {
        }

        /** of() */
        public static Properties m_284310_() {
            return new Properties();
        }

        /** mapColor */
        public Properties m_284180_(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** strength(destroyTime, explosionResistance) */
        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** sound */
        public Properties m_60918_(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        /** noOcclusion */
        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        /** pushReaction */
        public Properties m_278166_(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public MapColor mapColor() { return mapColor; }
        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public SoundType soundType() { return soundType; }
        public boolean canOcclude() { return canOcclude; }
        public boolean hasCollision() { return hasCollision; }
        public boolean isAir() { return isAir; }
        public PushReaction pushReaction() { return pushReaction; }
    }
}
