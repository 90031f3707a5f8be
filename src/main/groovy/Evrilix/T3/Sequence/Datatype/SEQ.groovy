/*
 * A recorded sequence of steps.
 */
package Evrilix.T3.Sequence.Datatype

class SEQ {
    List<STEP> steps = []
}
