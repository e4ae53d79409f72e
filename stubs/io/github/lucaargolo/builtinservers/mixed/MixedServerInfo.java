// Stand-in for BuiltinServers' MixedServerInfo: only the members this project calls.
package io.github.lucaargolo.builtinservers.mixed;

/** What BuiltinServers adds to a server list entry: whether the entry is one of its own. */
public interface MixedServerInfo {
    boolean builtinservers_isBuiltin();
}
