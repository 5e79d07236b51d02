package com.pridavo.lormerex.core.console

import app.renrenor.RenreNorFields
import app.rx.convertValue
import java.lang.reflect.Modifier
import org.lormerex.autojspro.v8.j2v8.JavaVoidCallback
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value

/**
 * setField(object, fieldId, value): writes a Java field, the value converted to the field's type.
 * The object and the value handles are released afterwards.
 */
class SetFieldCallback(private val javaFields: RenreNorFields) : JavaVoidCallback {
    override fun invoke(receiver: V8Object?, parameters: V8Array) {
        val jsObject = parameters.getObject(0)
        val value = parameters.get(2)
        try {
            val field = javaFields.field(parameters.getInteger(1))
            if (Modifier.isFinal(field.modifiers))
                throw IllegalAccessException("final field can not be written: $field")
            field.set(javaFields.receiver(field, jsObject), convertValue(javaFields.runtime, field.type, value))
        } finally {
            jsObject?.release()
            if (value is V8Value) value.release()
        }
    }
}
