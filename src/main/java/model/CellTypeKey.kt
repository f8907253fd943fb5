package model

/**
 * Kind of a counted cell for StatusUtils.joinPositiveKeys. Its constants are not in the tree (no
 * code names one), so none is declared.
 */
enum class CellTypeKey
