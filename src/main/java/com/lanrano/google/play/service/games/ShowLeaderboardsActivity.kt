package com.lanrano.google.play.service.games

/**
 * 리더보드 UI 를 띄울 때 사용하는 요청 코드.
 * */
internal val RC_LEADERBOARD_UI = 9004
