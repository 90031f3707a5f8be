/*
 * What one execution of a step produced: its receiver, the object under test, the step and its
 * arguments, the returned object and the exception the invoked member threw, if any.
 */
package Evrilix.T3.Sequence.Datatype

class STEP_RT_info {
    Object receiverObj
    Object objectUnderTest
    STEP step
    Object[] args
    Object returnedObj
    Throwable exc
}
