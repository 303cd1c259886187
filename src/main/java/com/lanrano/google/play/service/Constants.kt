/*
 * Three top-level string constants: a tag value and two intent names.
 */
package com.lanrano.google.play.service

const val mTag = "NTGooglePlayService"
const val mLeaderBoardIntentName = "leaderboardId_Intent"
const val mGoogleSignInIntentName = "google_play_service_sign_in_intent"
