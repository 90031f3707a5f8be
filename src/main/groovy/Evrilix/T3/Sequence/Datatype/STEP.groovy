/*
 * The base of all step kinds of a recorded sequence. exec really executes the step by reflection
 * against a pool: before it invokes, it hands the receiver, the step and the arguments to the
 * precondition holder, if one is given. What the invoked member throws is recorded in the info's
 * exc; a step that cannot run at all (no object under test, wrong arguments) throws.
 */
package Evrilix.T3.Sequence.Datatype

import Evrilix.T3.Pool

import java.lang.reflect.Member
import java.lang.reflect.Modifier

abstract class STEP {

    abstract STEP_RT_info exec(Class CUT, Pool pool, PreConditionCheckPlaceHolder holder)

    /** The receiver of a member: none for a static one, else the pool's object under test. */
    protected static Object receiver(Pool pool, Member m) {
        if (Modifier.isStatic(m.modifiers)) return null
        if (pool.objectUnderTest == null) throw new IllegalStateException("no object under test for " + m)
        return pool.objectUnderTest
    }

    /** Runs the precondition check and starts the step's info, before the step is invoked. */
    protected STEP_RT_info begin(Pool pool, PreConditionCheckPlaceHolder holder, Object receiver, Object[] args) {
        holder?.test(receiver, this, args)
        return new STEP_RT_info(receiverObj: receiver, objectUnderTest: pool.objectUnderTest, step: this, args: args)
    }

    /** Checks a step just before it runs; subclasses store their verdict in result. */
    static class PreConditionCheckPlaceHolder {
        boolean result

        void test(Object targetObj, STEP step, Object... stepArgs) {}
    }
}
