/*
 * Computes a grace deadline in milliseconds as requestedAtMs plus seconds, for example 0 + 60 s =
 * 60000. It returns the deadline only while now is before it and the session, ordering and length
 * checks pass, and 0 otherwise.
 */
package com.rallatix.license;

/** Pure deadline rules, independent of Android. */
public final class GraceClock {
  static final long MAX_SECONDS = 120 * 60;

  public static long deadline(
      long requestedAtMs, long nowMs, int requestedSession, int currentSession, long seconds) {
    if (requestedSession < 0
        || requestedSession != currentSession
        || requestedAtMs < 0
        || nowMs < requestedAtMs
        || seconds <= 0
        || seconds > MAX_SECONDS) {
      return 0;
    }
    long deadline = requestedAtMs + seconds * 1000;
    return nowMs < deadline ? deadline : 0;
  }
}
