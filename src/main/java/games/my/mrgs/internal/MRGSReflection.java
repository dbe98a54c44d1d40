package games.my.mrgs.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Calls into optional libraries that may be missing from the app.
 */
public final class MRGSReflection {

    /** An object made by reflection. */
    public static final class Instance {
        private final Object originalInstance;

        Instance(Object originalInstance) {
            this.originalInstance = originalInstance;
        }

        public Object getOriginalInstance() {
            return originalInstance;
        }
    }

    private MRGSReflection() {
    }

    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** The static method's result, or null when it can't be called. */
    @Nullable
    public static Object invokeStaticMethodWithResult(String className, String methodName, Class<?>[] types, Object... args) {
        try {
            final Method method = Class.forName(className).getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Exception e) {
            MRGSLog.error("MRGSReflection: couldn't call " + className + "." + methodName, e);
            return null;
        }
    }

    /** A new instance made with the class's declared no-argument constructor, even a private one. */
    public static Instance createDeclaredInstance(String className) throws ReflectiveOperationException {
        final Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return new Instance(constructor.newInstance());
    }
}
