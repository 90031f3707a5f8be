/*
 * A step that creates an object with a constructor; the new object is the returned object.
 */
package Evrilix.T3.Sequence.Datatype

import Evrilix.T3.Pool

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

class CONSTRUCTOR extends STEP {
    Constructor con
    Object[] args = new Object[0]
    boolean isObjectUnderTestCreationStep

    STEP_RT_info exec(Class CUT, Pool pool, PreConditionCheckPlaceHolder holder) {
        STEP_RT_info info = begin(pool, holder, null, args)
        try {
            info.returnedObj = con.newInstance(args)
        } catch (InvocationTargetException e) {
            info.exc = e.cause
        }
        return info
    }

    String toString() { "CONSTRUCTOR " + con + " " + Arrays.toString(args) }
}
