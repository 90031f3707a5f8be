/*
 * The base of all query expressions: LTL sequence predicates and equations.
 */
package Evrilix.T3.SuiteUtils.Query

abstract class Qexpr {}
