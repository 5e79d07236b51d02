package app.renrenor

import android.util.SparseArray
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * Java-field interop: fields get ids when their class is described to JS; getField/setField name
 * them by id.
 */
class RenreNorFields(val runtime: JavaBridge) {

    val fieldIds = AtomicInteger()
    val fieldsById = SparseArray<Field>()

    fun field(fieldId: Int): Field =
        fieldsById[fieldId] ?: throw IllegalArgumentException("field not found: id = $fieldId")

    /** The Java object a JS wrapper stands for; null for a static field. */
    fun receiver(field: Field, jsObject: V8Object): Any? =
        if (Modifier.isStatic(field.modifiers)) null
        else runtime.references.lookup(jsObject)
            ?: throw IllegalArgumentException("not a java object: field ${field.name} of $jsObject")

    /** The field's value in the {value, javaClass} form that __callMethod returns too. */
    fun readField(jsObject: V8Object, fieldId: Int): Any? {
        val field = field(fieldId)
        return runtime.toV8Value(field.get(receiver(field, jsObject)))
    }

    companion object {
        // Hidden Class#getDeclaredFieldsUnchecked(boolean), or null when unavailable.
        @JvmField
        val declaredFieldsUnchecked: Method? = try {
            Class::class.java.getDeclaredMethod("getDeclaredFieldsUnchecked", Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }
        } catch (e: Throwable) {
            null
        }
    }
}
