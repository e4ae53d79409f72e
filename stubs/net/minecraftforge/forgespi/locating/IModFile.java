// Stand-in for Forge's IModFile: only the members this project calls.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The mod's jar (or class folder). */
    Path getFilePath();
}
