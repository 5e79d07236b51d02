/*
 * Keeps the Java classes that scripts can reach, stored by name, and tells the script side about
 * each one by calling its findClass function with the class name. Registering a class first
 * registers its array component type and, when autoImport is set, its superclass chain. register
 * is the entry point that always imports superclasses.
 */
package app.renrenor;

import app.js.PlutoV8Runtime;

import com.pridavo.lormerex.v8.RenreNorMethods;

import java.util.concurrent.ConcurrentHashMap;

import java.util.LinkedList;

import kotlin.collections.CollectionsKt;

import org.lormerex.autojspro.v8.j2v8.V8Array;

public final class ClassRegistry {
    public final RenreNorMethods javaMethods;
    public final RenreNorFields javaFields;
    public final ConcurrentHashMap<String, Class<?>> classesByName;
    public final JavaBridge renreNor;
    public final PlutoV8Runtime runtime;

    public ClassRegistry(JavaBridge renreNor) {
        this.renreNor = renreNor;
        this.runtime = renreNor.runtime;
        this.javaMethods = new RenreNorMethods(this.renreNor);
        this.javaFields = new RenreNorFields(this.renreNor);
        this.classesByName = new ConcurrentHashMap<>();
    }

    public final void registerClass(Class<?> clazz, boolean autoImport) {
        // ConcurrentHashMap.contains tests values, so this returns early when the same Class
        // object is already stored under any name. The class is stored before findClass runs, so a
        // nested registration of it during that call stops here.
        if (classesByName.contains(clazz))
            return;
        Class<?> componentType = clazz.getComponentType();
        if (componentType != null)
            register(componentType);

        if (autoImport) {
            // register the superclasses first, topmost first
            LinkedList super_classes = new LinkedList();
            Class v_clazz = clazz;
            while (true) {
                v_clazz = v_clazz.getSuperclass();
                if (v_clazz == null)
                    break;
                super_classes.add(v_clazz);
            }
            // asReversed gives the chain from the root down; for ArrayList that is Object,
            // AbstractCollection, AbstractList. Each of these is registered without walking its
            // own superclasses again.
            for (Object element : CollectionsKt.asReversed(super_classes)) {
                Class super_class = (Class) element;
                registerClass(super_class, false);
            }
        }
        classesByName.put(clazz.getName(), clazz);
        // This array belongs to this method, and it is released exactly once, either before the
        // error is rethrown or after the call returns.
        V8Array args = V8Helpers.createArray(runtime, clazz.getName());
        try {
            renreNor.scriptObject.executeVoidFunction("findClass", args);
        } catch (Throwable error) {
            try {
                args.release();
            } catch (Throwable ignored) {
            }
            throw error;
        }
        args.release();
    }

    public final void register(Class<?> clazz) {
        registerClass(clazz, true);
    }
}
