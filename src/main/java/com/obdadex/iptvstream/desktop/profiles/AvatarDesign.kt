/*
 * Lists the avatar designs as a fixed, ordered set of enum constants.
 */
package com.obdadex.iptvstream.desktop.profiles

enum class AvatarDesign { LION, CAT, ROBOT, ALIEN, GHOST, BEAR, OWL, NINJA, STAR8, CRESCENT, MOSQUE, KUFIC, TESBIH, TORII, CHINAKNOT, MANDALA, KORU, FAN, TURBAN, HIJAB }
