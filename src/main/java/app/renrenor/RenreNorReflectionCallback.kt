/*
 * Serves three JavaScript callbacks, chosen by kind; each casts owner to the object that holds its
 * state. Kind 0 finds a class by name and returns a V8 object describing its exposed methods,
 * fields, public inner classes and superclass. While doing so it stores each overload group and
 * each field in the owner's registries under fresh ids. Kind 1 reads a field by its id from a
 * wrapped object. Every other kind calls a method group by its id through RenreNorMethods.
 */
package app.renrenor

import com.pridavo.lormerex.v8.RenreNorMethods
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.HashSet
import java.util.LinkedList
import app.annotation.JsHidden
import jsconvert.asCallback
import org.lormerex.autojspro.v8.j2v8.JavaCallback
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.util.V8EventSource

class RenreNorReflectionCallback(private val owner: Any, private val kind: Int) : JavaCallback {
    override fun invoke(target: V8Object, array: V8Array): Any? {
        return when(kind){
            0 -> { // describes a Java class, looked up by name, to JavaScript

                val c = owner as ClassRegistry
                val name = array.getString(0)
                // The registry's own classes come first. Class.forName is tried next, and an
                // unknown name returns null instead of throwing.
                val clazz = c.classesByName[name] ?: try {
                    Class.forName(name)
                } catch (e: ClassNotFoundException) {
                    return null
                }

                fun scanClass(clazz: Class<*>): V8Object{
                    val rawClass = V8Object(c.runtime)
                    val javaObject = c.javaMethods
                    val methods = V8Array(javaObject.runtime.runtime)
                    val staticMethods = V8Array(javaObject.runtime.runtime)
                    // Gathers the superclasses of clazz, nearest first, without clazz itself. For
                    // ArrayList the chain is AbstractList, AbstractCollection, Object.
                    val classChain = LinkedList<Class<*>>()
                    run {
                        var nextClass: Class<*> = clazz
                        while (true) {
                            nextClass = nextClass.superclass ?: break
                            classChain += nextClass
                        }
                    }
                    // Only superclasses scanned earlier have entries in overloadIds, so a parent
                    // that was never described adds nothing here.
                    val overloadExpectedIds = classChain
                        .mapNotNull { javaObject.overloadIds[it] }
                    javaObject.run {

                        // the unchecked lookup is used when it is available
                        val declaredMethodsGetter = RenreNorMethods.declaredMethodsUnchecked
                        // Both sources go through isExposedMethod; true is passed only for the
                        // list from the unchecked getter.
                        val exposedMethods = if (declaredMethodsGetter == null) {
                            clazz.declaredMethods.filter { isExposedMethod(it, false) }
                        } else {
                            (declaredMethodsGetter.invoke(clazz, false) as Array<Method>)
                                .filter { isExposedMethod(it, true) }
                        }

                        // Overloads share one name, so each name becomes one group with one id.
                        // HashMap order leaves the order of the groups, and so of their ids,
                        // unspecified.
                        val methodsByName = exposedMethods
                            .groupByTo(HashMap()) { it.name }

                        for (overloads in methodsByName.values) {
                            val methodName = overloads.first().name
                            // One counter serves all classes. A name declared again in a subclass
                            // therefore gets a new id, not its parent's.
                            val methodId = nextId.incrementAndGet()
                            // Records the name-to-id pair for this class, so subclasses scanned
                            // later can find it as their expectId.
                            val methodsForClass = overloadIds.getOrPut(clazz) { HashMap() }
                            methodsForClass[methodName] = methodId
                            // Each overload gets its own {name, id} entry with the group's shared
                            // id. A name that has both static and instance overloads shows up in
                            // both lists.
                            for (method in overloads) {
                                val js = V8Object(this.runtime.runtime)
                                js.add("name", method.name)
                                js.add("id", methodId)
                                if (Modifier.isStatic(method.modifiers)) {
                                    staticMethods.push(js)
                                } else {
                                    methods.push(js)
                                }
                                // The array now holds the JS object, so this Java handle is
                                // released at once.
                                js.release()
                            }

                            // expectId is the id of the nearest scanned superclass's group with
                            // the same name. For example, toString declared here and in a scanned
                            // parent takes the parent's id. It is null when no scanned parent
                            // declares the name.
                            val expectId = overloadExpectedIds
                                .asSequence()
                                .mapNotNull { it[methodName] }
                                .firstOrNull()
                            methodGroups.put(methodId, MethodGroup(overloads, expectId))

                        }
                    }

                    val javaFields = c.javaFields
                    val jsFields = V8Array(javaFields.runtime.runtime)
                    val staticJsFields = V8Array(javaFields.runtime.runtime)
                    val fieldsSet = HashSet<String>()
                    // Both paths keep only public fields without JsHidden; only the unchecked list
                    // can hold fields whose type fails to load.
                    val declaredFieldsGetter = RenreNorFields.declaredFieldsUnchecked
                    val exposedFields = if (declaredFieldsGetter == null) {
                        clazz.declaredFields.filter {
                            it.getAnnotation(JsHidden::class.java) == null && Modifier.isPublic(it.modifiers)
                        }
                    } else {
                        (declaredFieldsGetter.invoke(clazz, false) as Array<Field>).filter {
                            // fields whose type cannot be resolved are skipped
                            try {
                                it.type
                            } catch (e: Throwable) {
                                return@filter false
                            }
                            it.getAnnotation(JsHidden::class.java) == null && Modifier.isPublic(it.modifiers)
                        }
                    }
                    for (f in exposedFields) {
                        // Only the first field of each name is kept.
                        if(!fieldsSet.add(f.name)){
                            continue
                        }
                        // Field ids come from their own counter, apart from method ids.
                        // Registering the Field in fieldsById lets field(id) find it later. Final
                        // fields are reported with mutable false.
                        val fieldId = javaFields.fieldIds.incrementAndGet()
                        val js =
                            V8Object(javaFields.runtime.runtime)
                        js.add("name", f.name)
                        val mutable = !Modifier.isFinal(f.modifiers)
                        js.add("mutable", mutable)
                        js.add("id", fieldId)
                        if (Modifier.isStatic(f.modifiers)) {
                            staticJsFields.push(js)
                        } else {
                            jsFields.push(js)
                        }
                        js.release()
                        javaFields.fieldsById.put(fieldId, f)

                    }

                    // Each array's handle is released once rawClass holds it.
                    rawClass.add("methods", methods);methods.release()
                    rawClass.add("staticMethods", staticMethods);staticMethods.release()
                    rawClass.add("fields", jsFields);jsFields.release()
                    rawClass.add("staticFields", staticJsFields);staticJsFields.release()
                    // isEventSource is true for V8EventSource and any class assignable to it.
                    rawClass.add("isEventSource", V8EventSource::class.java.isAssignableFrom(clazz))
                    rawClass.add("isArray", clazz.isArray)
                    // Lists only public member classes, by binary name, such as a.B$C.
                    val innerClasses = V8Helpers.createArray(c.runtime, *clazz.declaredClasses.filter { Modifier.isPublic(it.modifiers) }.map { it.name }.toTypedArray())
                    rawClass.add("declaredClasses", innerClasses)
                    innerClasses.release()
                    // Object, interfaces and primitives have no superclass, so for them the key is
                    // left out.
                    val superClass = clazz.superclass
                    if(superClass!=null){
                        rawClass.add("superclass", superClass.name)
                    }
                    return rawClass
                }

                scanClass(clazz)
            }
            1 -> {// reads a field of a wrapped Java object
                val c = owner as RenreNorFields
                // Arguments are (wrapper, fieldId). The wrapper handle is released on both paths.
                // A failure in readField, such as an unknown id or a wrapper of no Java object, is
                // rethrown after the release.
                val fieldId = array.getInteger(1)
                val jsObject = array.getObject(0)
                val result = try {
                    c.readField(jsObject, fieldId)
                } catch (e: Throwable) {
                    try {
                        jsObject?.release()
                    } catch (ignored: Throwable) {
                    }
                    throw e
                }
                jsObject.release()
                return result
            }
            else -> {// invokes a Java method on a wrapped object
                // Arguments are (wrapper, methodId, callback, argument array). Unlike kind 1,
                // nothing is released here; the handles go to callJavaMethod. Errors are printed,
                // then rethrown.
                val c = owner as RenreNorMethods
                try {
                    val jsObj = array.getObject(0)
                    val methodId = array.getInteger(1)
                    val cb = array.get(2).asCallback()
                    val args = array.getArray(3)
                    return c.callJavaMethod(jsObj, methodId, cb, args)
                }catch (e: Throwable){
                    e.printStackTrace()
                    throw e
                }
            }
        }
    }

}
