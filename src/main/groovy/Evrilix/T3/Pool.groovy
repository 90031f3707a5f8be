/*
 * The objects of one sequence replay. The first step's object is marked as the object under test;
 * the later steps of the replay run on it. reset empties the pool before the next replay.
 */
package Evrilix.T3

class Pool {
    Object objectUnderTest

    void reset() { objectUnderTest = null }

    void markAsObjectUnderTest(Object o) { objectUnderTest = o }
}
