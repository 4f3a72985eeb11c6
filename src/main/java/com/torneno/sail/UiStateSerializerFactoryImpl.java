/*
 * Picks a serializer per thread: a thread-local flag, false by default, chooses between two
 * singletons.
 */
package com.torneno.sail;

public class UiStateSerializerFactoryImpl implements UiStateSerializerFactory {

    /**
     * The flag is kept per thread, so setStateful affects only the calling thread; a reused pooled
     * thread keeps its last value until it is set again.
     */
    private static final ThreadLocal<Boolean> stateful = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    public static final void setStateful(boolean isStateful) {
        stateful.set(isStateful);
    }

    public static final boolean isStateful() {
        return stateful.get();
    }

    @Override
    public UiStateSerializer getUiStateSerializer() {
        // The flag is read at call time, so setStateful must run earlier on the same thread to
        // take effect.
        if (isStateful()) {
            return StatefulUiStateWithStatelessFailover.getInstance();
        }

        return StatelessUiState.getInstance();

    }
}
