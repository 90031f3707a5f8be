/*
 * Builds equations between two semicolon-separated sequences of call-like patterns, such as
 * clause('f(x,*); g(x)') >> {...} compared through equiv with clause('h(x)'). clause turns a
 * string into a Clause, and an optional >> attaches a projection of the post-state. equiv then
 * parses both sides into Symbol arrays and settles their projections. Parsing replaces each reused
 * parameter name by an index pair pointing at its first occurrence; the left side binds within
 * itself, and the right side binds to the left side before itself. Projections reduce a post-state
 * to the hash of its string dump, and show renders the parsed form.
 */
package Evrilix.T3.SuiteUtils.Query

import Evrilix.T3.Oracle.StrDumpEqOracle

import java.util.function.Function

class Equation extends Qexpr {

    /**
     * Parsed left-hand patterns; BoundParam indices here refer to earlier entries of this same
     * array.
     */
    Symbol[] lhs
    /**
     * Parsed right-hand patterns; LHSboundParam indices refer into lhs, plain BoundParam indices
     * to earlier entries of rhs.
     */
    Symbol[] rhs
    /**
     * Set by equiv, which leaves neither null: a missing side copies the other, and with both
     * missing both hash the whole state.
     */
    Function<State.PostState, Integer> lhsPj
    Function<State.PostState, Integer> rhsPj

    static {
        // Epsilon is the clause with no patterns and no projection, because clause('') yields an
        // empty pattern array.
        Epsilon = clause( '' )
    }
    static Clause clause( String pats ) {
        char[] uncleansed = pats.toCharArray()
        String z = ''
        // Every space is dropped, so 'f(x, y) ; g' becomes 'f(x,y);g' before splitting.
        for (char c : uncleansed) {
            if (c != ' ') {
                z += c
            }
        }
        String[] pats_ = z.split(';')
        // Splitting an empty string yields one empty element, which is replaced by zero patterns
        // so an empty clause parses to no symbols.
        if (pats_.length == 1 && pats_[0] == '') {
            pats_ = new String[0]
        }
        Clause c = new Clause()
        c.pats = pats_
        c.pj = null
        return c
    }

    static class Symbol {
        String name
        Param[] params
    }

    static class Param {}
    static class NamedParam extends Param {
        String name
    }
    static class BoundParam extends Param {
        int symbolIndex
        int paramIndex
    }
    static class LHSboundParam extends BoundParam {}

    static class Clause {
        String[] pats
        Function<State.PostState, String> pj

        /**
         * Groovy calls this for the >> operator; it stores a projection hashing the string dump of
         * f's result and returns this so the clause can be passed on to equiv.
         */
        Clause rightShift( Function<State.PostState, Object> f ) {
            this.@pj = { state -> hashAbs( f.apply( state ) ) }
            return this
        }

        Equation equiv( Clause rhs ) {
            Equation eq = new Equation()
            // The left side is parsed first because right-hand parameter names are resolved
            // against it.
            eq.lhs = parseLHSpat( pats )
            eq.rhs = parseRHSpat( eq.lhs, rhs.pats )
            eq.lhsPj = this.pj
            eq.rhsPj = rhs.pj
            // With neither projection given, both sides hash the whole post-state; a fresh clause
            // carries it, so rhs, which may be the shared Epsilon, keeps no projection.
            if (eq.lhsPj == null && eq.rhsPj == null) {
                eq.lhsPj = (new Clause().rightShift { state -> state }).pj
                eq.rhsPj = eq.lhsPj
                return eq
            } else if (eq.lhsPj == null) {
                eq.lhsPj = eq.rhsPj
            } else if (eq.rhsPj == null) {
                eq.rhsPj = eq.lhsPj
            }
            return eq
        }
    }

    static String abs( Object o ) {
        return StrDumpEqOracle.StrDump( o )
    }

    /**
     * Values with equal string dumps give equal hashes, so projections compare states by their
     * dump, not by identity.
     */
    static int hashAbs( Object o ) {
        return abs( o ).hashCode()
    }

    static Symbol[] parseLHSpat( String... pattern ) {
        List<Symbol> symbols = []
        for (String p : pattern) {
            symbols.add( parseLHSsymbol( symbols, p ) )
        }
        return symbols.toArray()
    }

    static Symbol parseLHSsymbol( List<Symbol> seenSymbols, String s ) {
        // Parentheses and commas both split and Java drops trailing empty tokens, so 'f(x,*)'
        // gives [f, x, *] while 'g' and 'g()' both give [g], meaning no parameters.
        String[] tokens = s.split( ',|\\(|\\)' )
        Symbol alpha = new Symbol( name: tokens[ 0 ] )
        int N = tokens.length - 1
        if (N <= 0) {
            alpha.params = new Param[0]
            return alpha
        } else {
            alpha.params = new Param[N]
        }
        for (int k = 0; k < N; k++) {
            String paramName = tokens[ k + 1 ]
            if (paramName != '*') {
                //search par name
                int m = 0
                boolean found = false
                // Only NamedParams of earlier symbols are searched, so the first occurrence owns a
                // name and a name repeated within one symbol stays a separate NamedParam; m counts
                // skipped symbols. Example: 'f(x,*); g(x,z)' makes g's x BoundParam(0,0) and z a
                // NamedParam.
                for (Symbol beta : seenSymbols) {
                    for (int yIndex = 0; yIndex < beta.params.length; yIndex++) {
                        Param y = beta.params[ yIndex ]
                        if (y in NamedParam && y.name == paramName) {
                            alpha.params[ k ] = new BoundParam( symbolIndex: m, paramIndex: yIndex )
                            found = true
                            break
                        }
                    }
                    if (found) {
                        break
                    }
                    m++
                }
                if (!found) {
                    alpha.params[ k ] = new NamedParam( name: paramName )
                }
            } else {
                alpha.params[ k ] = new Param() // wildcard
            }
        }
        return alpha
    }

    static Symbol[] parseRHSpat( Symbol[] lhs, String... pattern ) {
        List<Symbol> symbols = []
        for (String p : pattern) {
            symbols.add( parseRHSsymbol( lhs, symbols, p ) )
        }
        return symbols.toArray()
    }

    static Symbol parseRHSsymbol( Symbol[] lhs, List<Symbol> seenRHSsymbols, String s ) {
        String[] tokens = s.split( ',|\\(|\\)' )
        Symbol alpha = new Symbol( name: tokens[ 0 ] )
        int N = tokens.length - 1
        if (N <= 0) {
            alpha.params = new Param[0]
            return alpha
        } else {
            alpha.params = new Param[N]
        }
        for (int k = 0; k < N; k++) {
            String paramName = tokens[ k + 1 ]
            if (paramName != '*') {
                //search in lhs first
                boolean foundInLHS = false
                int m = 0
                for (Symbol beta : lhs) {
                    for (int yIndex = 0; yIndex < beta.params.length; yIndex++) {
                        Param y = beta.params[ yIndex ]
                        if (y in NamedParam && y.name == paramName) {
                            alpha.params[ k ] = new LHSboundParam( symbolIndex: m, paramIndex: yIndex )
                            foundInLHS = true
                            break
                        }
                    }
                    if (foundInLHS) {
                        break
                    }
                    m++
                }
                if (!foundInLHS) {
                    //search par name in rhs
                    m = 0
                    boolean foundInRHS = false
                    for (Symbol beta : seenRHSsymbols) {
                        for (int yIndex = 0; yIndex < beta.params.length; yIndex++) {
                            Param y = beta.params[ yIndex ]
                            if (y in NamedParam && y.name == paramName) {
                                alpha.params[ k ] = new BoundParam( symbolIndex: m, paramIndex: yIndex )
                                foundInRHS = true
                                break
                            }
                        }
                        if (foundInRHS) {
                            break
                        }
                        m++
                    }
                    if (!foundInRHS) {
                        alpha.params[ k ] = new NamedParam( name: paramName )
                    }
                }
            } else {
                alpha.params[ k ] = new Param() // wildcard
            }
        }
        return alpha
    }

    /**
     * Names print as they are, while bound params show symbolIndex|paramIndex and wildcards show
     * '*', each of these with a leading space.
     */
    static String showPattern( Symbol... pat ) {
        String z = ''
        int k = 0
        for (Symbol alpha : pat) {
            if (k > 0) {
                z += '; '
            }
            z += alpha.name + '('
            int p = 0
            for (Param y : alpha.params) {
                if (p > 0) {
                    z += ', '
                }
                p++
                if (y in NamedParam) {
                    z += y.name
                } else if (y in LHSboundParam) {
                    z += " lhsbound " + y.symbolIndex + '|' + y.paramIndex
                } else if (y in BoundParam) {
                    z += " bound " + y.symbolIndex + '|' + y.paramIndex
                } else {
                    z += ' *'
                }
            }
            z += ')'
            k++
        }
        return z
    }


    String show() {
        String z = showPattern( lhs )
        // Projections are functions and are not rendered, so each side's projection shows as '?'.
        z += ' >> ?  ==  '
        z += showPattern( rhs ) + ' >> ?'
        return z
    }

    static Clause Epsilon
}
