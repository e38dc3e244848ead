// Stand-in for androidx.javascriptengine's isolate: scripts run one at a time on the isolate's own
// thread in Rhino, keeping their globals, and the result comes back as a string.
package androidx.javascriptengine;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.util.concurrent.Executors;

public final class JavaScriptIsolate {
    private final ListeningExecutorService thread = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build()));
    private Scriptable scope;

    JavaScriptIsolate() {
    }

    public ListenableFuture<String> evaluateJavaScriptAsync(String code) {
        return thread.submit(() -> {
            Context cx = Context.enter();
            try {
                cx.setOptimizationLevel(-1);
                if (scope == null) scope = cx.initStandardObjects();
                return Context.toString(cx.evaluateString(scope, code, "isolate", 1, null));
            } finally {
                Context.exit();
            }
        });
    }
}
