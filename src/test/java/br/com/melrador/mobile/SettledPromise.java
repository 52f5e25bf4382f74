/*
 * Test Promise that records the module's answer and lets a test block until resolve or reject has
 * run. await returns it for chained reads of value or code, and throws an AssertionError after 30
 * seconds if neither ran.
 */
package br.com.melrador.mobile;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A promise as the app's JS side holds it: it waits until the module settles it. */
final class SettledPromise implements Promise {
  /**
   * Count of 1: the first resolve or reject releases await; fields are written before countDown,
   * so the waiting thread sees them once await returns.
   */
  private final CountDownLatch settled = new CountDownLatch(1);
  Object value;
  String code;
  Throwable error;

  @Override
  public void resolve(Object value) {
    this.value = value;
    settled.countDown();
  }

  @Override
  public void reject(String code, Throwable error) {
    this.code = code;
    this.error = error;
    settled.countDown();
  }

  SettledPromise await() throws InterruptedException {
    if (!settled.await(30, TimeUnit.SECONDS)) throw new AssertionError("The promise was never settled.");
    return this;
  }

  @Override
  public String toString() {
    // A rejection prints as "rejected <code>: <message>", e.g. with code OPEN_RECORDER; anything
    // with a null code prints as resolved.
    return code == null ? "resolved " + value : "rejected " + code + ": " + error.getMessage();
  }
}
