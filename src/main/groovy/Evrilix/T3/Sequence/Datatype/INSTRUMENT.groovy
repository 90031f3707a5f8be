/*
 * A step that only serves the instrumentation of a sequence; queries drop it before a replay, and
 * executing it changes nothing.
 */
package Evrilix.T3.Sequence.Datatype

import Evrilix.T3.Pool

class INSTRUMENT extends STEP {

    STEP_RT_info exec(Class CUT, Pool pool, PreConditionCheckPlaceHolder holder) {
        return new STEP_RT_info(objectUnderTest: pool.objectUnderTest, step: this, args: new Object[0])
    }
}
