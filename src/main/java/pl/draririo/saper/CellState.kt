/*
 * Lists the three states a board cell can hold.
 */
package pl.draririo.saper

enum class CellState { HIDDEN, REVEALED, FLAGGED }
