// Stand-in for Forge's FMLPaths: only the members this project calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Game folders under system property stubhost.dir (default "run"). */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path base = Path.of(System.getProperty("stubhost.dir", "run"));
        Path p = relative.isEmpty() ? base : base.resolve(relative);
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p.toAbsolutePath().normalize();
    }
}
