/*
 * One-method callback that delivers the achievements, leaderboards and snapshots clients together
 * when initialization completes.
 */
package com.lanrano.google.play.service.games

interface GooglePlayGamesClientCallback {
    fun OnInitialized(
        achievementsClient: AchievementsApi,
        leaderboardsClient: LeaderboardsApi,
        snapshotsClient: GoogleCloudApi)
}
