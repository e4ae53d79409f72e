// Stand-in for Minecraft's Language: only the members this project calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Translations by key. The default one reads every assets/<namespace>/lang/en_us.json on the classpath. */
public abstract class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static final Pattern NUMBER_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static volatile Language instance;

    /** getInstance */
    public static Language m_128107_() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                // The language is built on the first call, not when the class loads as in
                // Minecraft. It merges every namespace's file it finds, not only minecraft's, and
                // when two files give one key, the file read later wins.
                if (instance == null) instance = fromMap(loadClasspath());
                l = instance;
            }
        }
        return l;
    }

    /** inject: replaces the current language */
    public static void m_128114_(Language language) {
        instance = language;
    }

    /** getOrDefault(key, fallback) */
    public abstract String m_118919_(String key, String fallback);

    /** has */
    public abstract boolean m_6722_(String key);

    /** isDefaultRightToLeft */
    public abstract boolean m_6627_();

    /** getVisualOrder */
    public abstract FormattedCharSequence m_5536_(FormattedText text);

    public abstract Map<String, String> getLanguageData();

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return m_118919_(key, key);
    }

    /** A language over a fixed map. */
    private static Language fromMap(Map<String, String> map) {
        Map<String, String> data = Collections.unmodifiableMap(map);
        return new Language() {
            @Override
            public String m_118919_(String key, String fallback) {
                return data.getOrDefault(key, fallback);
            }

            @Override
            public boolean m_6722_(String key) {
                return data.containsKey(key);
            }

            @Override
            public boolean m_6627_() {
                return false;
            }

            @Override
            public FormattedCharSequence m_5536_(FormattedText text) {
                List<FormattedCharSequence> parts = new ArrayList<>();
                text.m_7451_((style, piece) -> {
                    parts.add(FormattedCharSequence.m_13714_(piece, style));
                    return Optional.empty();
                }, Style.f_131099_);
                return FormattedCharSequence.composite(parts);
            }

            @Override
            public Map<String, String> getLanguageData() {
                return data;
            }
        };
    }

    /** Every en_us.json under assets/ on the classpath, merged. */
    static Map<String, String> loadClasspath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        try {
            for (URL root : Collections.list(loader.getResources("assets"))) findNamespaces(root, namespaces);
        } catch (IOException ignored) {
            // fall back to the class path below
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) scan(new File(entry), namespaces);
        }
        Map<String, String> out = new HashMap<>();
        for (String ns : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + ns + "/lang/en_us.json");
                Set<String> seen = new LinkedHashSet<>();
                for (URL url : Collections.list(files)) {
                    if (seen.add(url.toString())) read(url, out);
                }
            } catch (IOException ignored) {
                // an unreadable file adds nothing
            }
        }
        return out;
    }

    private static void findNamespaces(URL root, Set<String> namespaces) {
        try {
            if ("file".equals(root.getProtocol())) {
                scan(new File(root.toURI()).getParentFile(), namespaces);
            } else if ("jar".equals(root.getProtocol())) {
                URLConnection c = root.openConnection();
                if (c instanceof JarURLConnection jar) {
                    c.setUseCaches(false);
                    scanJar(jar.getJarFile(), namespaces);
                }
            }
        } catch (IOException | URISyntaxException | RuntimeException ignored) {
            // an unreadable root adds nothing
        }
    }

    /** A class path entry: a directory holding assets/, or a jar. */
    private static void scan(File entry, Set<String> namespaces) {
        if (entry.isDirectory()) {
            File[] dirs = new File(entry, "assets").listFiles(File::isDirectory);
            if (dirs == null) return;
            for (File ns : dirs) {
                if (new File(ns, "lang/en_us.json").isFile()) namespaces.add(ns.getName());
            }
        } else if (entry.isFile() && entry.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(entry)) {
                scanJar(jar, namespaces);
            } catch (IOException ignored) {
                // not a readable jar
            }
        }
    }

    private static void scanJar(JarFile jar, Set<String> namespaces) {
        for (JarEntry e : Collections.list(jar.entries())) {
            Matcher m = LANG_FILE.matcher(e.getName());
            if (m.matches()) namespaces.add(m.group(1));
        }
    }

    private static void read(URL url, Map<String, String> out) {
        try (InputStream in = url.openStream()) {
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // A value that is an object or array is skipped here and the rest of the file
                // still loads. Minecraft's loader throws on such a value, which stops reading that
                // file.
                if (e.getValue().isJsonPrimitive()) {
                    out.put(e.getKey(), NUMBER_FORMAT.matcher(e.getValue().getAsString()).replaceAll("%$1s"));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // a broken file adds nothing
        }
    }
}
