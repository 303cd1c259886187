/*
 * Internal enum, visible only inside this module, distinguishing two sign-in kinds.
 */
package com.lanrano.google.play.service

internal enum class LoginType {
    GOOGLE_SIGN_IN,
    GOOGLE_PLAY_GAMES_SIGN_IN
}
