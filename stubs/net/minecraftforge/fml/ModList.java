// Stand-in for Forge's ModList: only the members this project calls.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.forgespi.locating.IModFile;

/**
 * The loaded mods: minecraft, forge, the mods the stand-in loader loaded, and the mods named in
 * system property stubhost.mods ("id" or "id@version", comma separated; changeable with setLoaded).
 */
public class ModList {
    public static final String DEFAULT_VERSION = "1.0.0";

    private static final ModList INSTANCE = new ModList();

    /** Always loaded: the game, the loader, and the mods loaded by StandInLoader. */
    private final Map<String, ModContainer> base = new LinkedHashMap<>();
    /** The other mods the host was started with. */
    private final Map<String, ModContainer> extra = new LinkedHashMap<>();

    private ModList() {
        addBase("minecraft", "1.20.1", "Minecraft", null);
        addBase("forge", "47.2.0", "Forge", null);
        setExtra(System.getProperty("stubhost.mods", ""));
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** For the host and tests: replaces the other loaded mods ("id" or "id@version", comma separated). */
    public static void setLoaded(String spec) {
        INSTANCE.setExtra(spec == null ? "" : spec);
    }

    /**
     * For the loader: a mod that is part of this run. A mod already named by stubhost.mods /
     * setLoaded stays there only (keeping that version), so setLoaded can still make it absent.
     */
    public static void addLoaded(String modId, String version, String displayName, Path file) {
        synchronized (INSTANCE) {
            if (!INSTANCE.extra.containsKey(modId)) INSTANCE.addBase(modId, version, displayName, file);
        }
    }

    private synchronized void addBase(String id, String version, String name, Path file) {
        base.put(id, new ModContainer(new Info(id, name, version, file)));
    }

    private synchronized void setExtra(String spec) {
        extra.clear();
        for (String part : spec.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) continue;
            int at = s.indexOf('@');
            String id = at < 0 ? s : s.substring(0, at).trim();
            String version = at < 0 ? DEFAULT_VERSION : s.substring(at + 1).trim();
            if (!id.isEmpty()) extra.put(id, new ModContainer(new Info(id, id, version.isEmpty() ? DEFAULT_VERSION : version, null)));
        }
    }

    private synchronized Map<String, ModContainer> all() {
        Map<String, ModContainer> all = new LinkedHashMap<>(extra);
        all.putAll(base);
        return all;
    }

    public boolean isLoaded(String modId) {
        return all().containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(all().get(modId));
    }

    public List<IModInfo> getMods() {
        List<IModInfo> out = new ArrayList<>();
        for (ModContainer c : all().values()) out.add(c.getModInfo());
        return out;
    }

    public int size() {
        return all().size();
    }

    private record Info(String id, String name, String version, Path file) implements IModInfo, IModFileInfo, IModFile {
        @Override
        public String getModId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public ArtifactVersion getVersion() {
            return new DefaultArtifactVersion(version);
        }

        @Override
        public IModFileInfo getOwningFile() {
            return this;
        }

        @Override
        public IModFile getFile() {
            return this;
        }

        @Override
        public Path getFilePath() {
            // Mods without a file of their own point at where their jar would be.
            return file != null ? file : FMLPaths.GAMEDIR.get().resolve("mods").resolve(id + "-" + version + ".jar");
        }
    }
}
