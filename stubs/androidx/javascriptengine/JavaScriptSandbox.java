// Stand-in for androidx.javascriptengine, which no registry here serves: each isolate hands its
// scripts on to Rhino (org.mozilla:rhino).
package androidx.javascriptengine;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class JavaScriptSandbox {
    private JavaScriptSandbox() {
    }

    public static boolean isSupported() {
        return true;
    }

    public static ListenableFuture<JavaScriptSandbox> createConnectedInstanceAsync(Context context) {
        return Futures.immediateFuture(new JavaScriptSandbox());
    }

    public JavaScriptIsolate createIsolate() {
        return new JavaScriptIsolate();
    }
}
