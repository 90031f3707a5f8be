/*
 * A step that calls a method on the object under test, or a static method.
 */
package Evrilix.T3.Sequence.Datatype

import Evrilix.T3.Pool

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class METHOD extends STEP {
    Method method
    Object[] args = new Object[0]
    boolean isObjectUnderTestCreationStep

    STEP_RT_info exec(Class CUT, Pool pool, PreConditionCheckPlaceHolder holder) {
        Object receiver = receiver(pool, method)
        STEP_RT_info info = begin(pool, holder, receiver, args)
        try {
            info.returnedObj = method.invoke(receiver, args)
        } catch (InvocationTargetException e) {
            info.exc = e.cause
        }
        return info
    }

    String toString() { "METHOD " + method + " " + Arrays.toString(args) }
}
