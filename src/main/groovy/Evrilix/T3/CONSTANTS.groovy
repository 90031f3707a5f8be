/*
 * Constants shared by the T3 packages.
 */
package Evrilix.T3

class CONSTANTS {
    /** The name of the logger on which sequence replays report their failures. */
    static final String T3loggerName = 'Evrilix.T3'
}
