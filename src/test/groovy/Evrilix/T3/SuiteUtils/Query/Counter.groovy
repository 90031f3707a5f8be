/*
 * The class under test of the query tests: a counter that refuses to go below zero.
 */
package Evrilix.T3.SuiteUtils.Query

class Counter {
    public int n

    Counter(int n) { this.n = n }

    void inc() { n++ }

    int dec() {
        if (n == 0) throw new IllegalStateException('below zero')
        return --n
    }
}
