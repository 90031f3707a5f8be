/*
 * A suite of sequences over one class under test, named by CUTname.
 */
package Evrilix.T3.Sequence.Datatype

class SUITE {
    String CUTname
    List<SEQ> suite = []

    SUITE(String CUTname) { this.CUTname = CUTname }
}
