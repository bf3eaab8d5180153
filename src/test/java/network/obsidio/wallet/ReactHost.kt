/*
 * Plays React Native's part for the tests: takes the packages from the application, creates their
 * modules with a ReactApplicationContext, and hands @ReactMethods a Promise that records what JS
 * would get.
 */
package network.obsidio.wallet

import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object ReactHost {
  fun modules(): List<NativeModule> {
    val app = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(app)
    return (app as ReactApplication).reactNativeHost.getPackages().flatMap { it.createNativeModules(context) }
  }

  inline fun <reified T : NativeModule> module(): T = modules().filterIsInstance<T>().single()
}

/** What JS gets from one call: a resolved value, or a rejection's code and message. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  override fun reject(code: String, message: String?) = reject(code, message, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code; this.message = message; settled.countDown()
  }

  /** Waits for the answer, running the main looper where Task listeners are delivered. */
  fun await(): JsPromise {
    val deadline = System.currentTimeMillis() + 10_000
    while (!settled.await(10, TimeUnit.MILLISECONDS)) {
      ShadowLooper.idleMainLooper()
      check(System.currentTimeMillis() < deadline) { "promise never settled" }
    }
    return this
  }

  fun resolved(): Any? {
    await()
    check(code == null) { "rejected $code: $message" }
    return value
  }
}
