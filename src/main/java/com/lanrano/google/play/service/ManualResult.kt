/*
 * Pairs each outcome with an integer code: success 0, failure -100.
 */
package com.lanrano.google.play.service

enum class ManualResult(val code: Int) {
    SUCCESS(0),
    FAIL(-100);
}
