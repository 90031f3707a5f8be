/*
 * A step that sets a field of the object under test, or a static field, to a value; the value is
 * the step's one argument.
 */
package Evrilix.T3.Sequence.Datatype

import Evrilix.T3.Pool

import java.lang.reflect.Field

class UPDATE_FIELD extends STEP {
    Field field
    Object value

    STEP_RT_info exec(Class CUT, Pool pool, PreConditionCheckPlaceHolder holder) {
        Object receiver = receiver(pool, field)
        STEP_RT_info info = begin(pool, holder, receiver, [value] as Object[])
        field.set(receiver, value)
        return info
    }

    String toString() { "UPDATE_FIELD " + field + " = " + value }
}
