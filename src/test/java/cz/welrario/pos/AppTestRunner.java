package cz.welrario.pos;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the app's host: like Android, it creates the manifest's content providers (WorkManager's
 * start-up provider, the database provider) before MyApplication.onCreate, and Retrofit calls back on the main
 * thread. After each test it closes the process-wide singletons that a new process would not have: the database,
 * WorkManager and the application's static state (current shift, printers), once its AsyncTasks have ended.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // Retrofit picks its platform by the VM name: as on Android (Dalvik), callbacks come on the main thread.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, sandbox.getRobolectricClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        ClassLoader app = bootstrappedMethod.getDeclaringClass().getClassLoader();
        try {
            // The test's background tasks end in its own process, not in the next test's (printing sleeps while the
            // printer prints, and AsyncTasks run one after another: the serial queue is idle once it has no task).
            Class<?> asyncTask = app.loadClass("android.os.AsyncTask");
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) asyncTask.getField("THREAD_POOL_EXECUTOR").get(null);
            Object serial = asyncTask.getField("SERIAL_EXECUTOR").get(null);
            Field queued = serial.getClass().getDeclaredField("mActive");
            queued.setAccessible(true);
            for (int i = 0; i < 400 && (tasks.getActiveCount() > 0 || queued.get(serial) != null); i++) Thread.sleep(50);
            app.loadClass("com.activeandroid.ActiveAndroid").getMethod("dispose").invoke(null);
            Class<?> workManager = app.loadClass("androidx.work.impl.WorkManagerImpl");
            workManager.getMethod("setDelegate", workManager).invoke(null, (Object) null);
            for (Field f : app.loadClass("cz.welrario.pos.MyApplication").getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }
}
