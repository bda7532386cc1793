/*
 * Holds a rotation in degrees and whether to mirror horizontally.
 */
package pl.draririo.saper

data class AvatarOrientation(val rotationDegrees: Int, val flipHorizontal: Boolean)
