// Stand-in for Minecraft's SimpleReloadInstance: only the members this project calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.Unit;

/**
 * Reloads a list of listeners: once waitingFor completes, each ResourceManagerReloadListener is
 * run with the manager on the main executor, in order. Other listeners have nothing the stand-in
 * could reload.
 */
public class SimpleReloadInstance implements ReloadInstance {
    private final CompletableFuture<Unit> done;

    private SimpleReloadInstance(CompletableFuture<Unit> done) {
        this.done = done;
    }

    /** create */
    public static ReloadInstance m_203834_(ResourceManager manager, List<PreparableReloadListener> listeners,
                                           Executor background, Executor main,
                                           CompletableFuture<Unit> waitingFor, boolean profiled) {
        List<PreparableReloadListener> all = List.copyOf(listeners);
        CompletableFuture<Unit> done = waitingFor.thenApplyAsync(u -> {
            for (PreparableReloadListener l : all) {
                if (l instanceof ResourceManagerReloadListener r) r.m_6213_(manager);
            }
            return Unit.INSTANCE;
        }, main);
        return new SimpleReloadInstance(done);
    }

    @Override
    public CompletableFuture<?> m_7237_() {
        return done;
    }
}
