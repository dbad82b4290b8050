/*
 * Drives PosRNSDKModule under Robolectric the way a POS host app would: a test calls a module
 * method, pops the intent started for result, checks its action, request code and extras, then
 * feeds back a Gson-encoded reply through the React context and checks what reached the promise.
 * JUnit rebuilds the fields for every test, so no call is pending when a test starts.
 */
package com.cynetro

import android.app.Activity
import android.content.Intent
import com.cynetro.PosRNSDKModule.Companion.REQUEST_KEY_EXCHANGE
import com.cynetro.PosRNSDKModule.Companion.REQUEST_PRINT
import com.cynetro.PosRNSDKModule.Companion.REQUEST_REPRINT
import com.cynetro.PosRNSDKModule.Companion.REQUEST_TRANSACTION
import com.cynetro.PosRNSDKModule.Companion.REQUEST_TRANSACTION_HISTORY
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.anyString
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PosRNSDKModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val context = ReactApplicationContext(activity)
  /**
   * single() also checks that the package registers exactly one module.
   */
  private val module = PosRNSDKPackage().createNativeModules(context).single() as PosRNSDKModule
  private val promise = mock(Promise::class.java)

  @Before
  fun resume() {
    // Makes activity the context's current activity before each test; the started intents are read
    // from this activity's shadow.
    context.onHostResume(activity)
  }

  /**
   * Fails on a null dereference if no intent was started for result.
   */
  private fun started(action: String, requestCode: Int): Intent {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(action, started.intent.action)
    assertEquals(requestCode, started.requestCode)
    return started.intent
  }

  /**
   * Gson turns mapOf("statusCode" to "00") into the string {"statusCode":"00"}, which the context
   * delivers as RESULT_OK to its activity event listeners.
   */
  private fun reply(requestCode: Int, extra: String, reply: Any) {
    context.onActivityResult(activity, requestCode, Activity.RESULT_OK, Intent().putExtra(extra, Gson().toJson(reply)))
  }

  /**
   * Requires exactly one resolve call on the given mock; the loops pass their own mocks here.
   */
  private fun resolved(promise: Promise = this.promise): Any? {
    val result = ArgumentCaptor.forClass(Any::class.java)
    verify(promise).resolve(result.capture())
    return result.value
  }

  @Test
  fun keyExchangeSendsMerchantAndLogoAndResolvesTerminal() {
    module.performKeyExchange("Corner Shop", "https://example.com/logo.png", promise)
    val sent = started("com.flutterwave.pos.PARAMETERS", REQUEST_KEY_EXCHANGE)
    assertEquals("Corner Shop", sent.getStringExtra("MERCHANT_NAME"))
    assertEquals("https://example.com/logo.png", sent.getStringExtra("CUSTOM_LOGO"))

    reply(REQUEST_KEY_EXCHANGE, "PARAMETERS_EXTRA",
      mapOf("statusCode" to "00", "terminalData" to mapOf("merchantId" to "M1", "terminalId" to "T1")))
    // statusCode "00" becomes status "success", and the terminalData ids are lifted to the top
    // level.
    assertEquals(JavaOnlyMap.of("status", "success", "merchantId", "M1", "terminalId", "T1"), resolved())
  }

  @Test
  fun transactionSendsPayAndResolvesAllDataFields() {
    module.performTransaction(1500.0, true, JavaOnlyArray.of("PURCHASE", "CASHBACK"), "1.0", promise)
    // The payload is compared as an exact string, so key order, the amount sent as the string
    // "1500.0" and transactionType sent as an array are all fixed.
    assertEquals(
      """{"amount":"1500.0","shouldPrint":true,"transactionType":["PURCHASE","CASHBACK"],"appVersion":"1.0"}""",
      started("com.flutterwave.pos.TRANSACTION", REQUEST_TRANSACTION).getStringExtra("PAY"))

    // Each key maps to its own name plus "-value", e.g. "rrn" to "rrn-value", so a field copied
    // under the wrong key shows up.
    val data = listOf("source", "customerName", "customerPhone", "rrn", "terminalId", "fee", "posId", "amount",
      "currencyCode", "cardHolder", "expiry", "authCode", "cardType", "refCode", "type", "pan", "responseCode",
      "aid", "maskedPan", "responseMessage", "stan").associateWith { "$it-value" }
    reply(REQUEST_TRANSACTION, "TRANSACTION_EXTRA", mapOf("statusCode" to "00", "message" to "Approved", "data" to data))
    assertEquals(JavaOnlyMap.of("status", "success", "statusCode", "00", "message", "Approved",
      "data", JavaOnlyMap.of(*data.flatMap { listOf(it.key, it.value) }.toTypedArray())), resolved())
  }

  @Test
  fun printSendsReceiptLinesInOrderAndResolvesStatus() {
    module.printReceipt(JavaOnlyArray.of(
      JavaOnlyMap.of("header", null, "body", "Total", "alignment", "LEFT", "textSize", 24, "bold", true),
      JavaOnlyMap.of("header", "Shop", "body", "Thanks", "alignment", "CENTER", "textSize", 16, "bold", false)), promise)
    // The null header is sent as "", the lines keep their order, and textSize stays 24 rather than
    // 24.0.
    assertEquals(
      """{"textFields":[{"header":"","body":"Total","alignment":"LEFT","textSize":24,"bold":true},""" +
        """{"header":"Shop","body":"Thanks","alignment":"CENTER","textSize":16,"bold":false}]}""",
      started("com.flutterwave.pos.PRINT", REQUEST_PRINT).getStringExtra("RECEIPT"))

    reply(REQUEST_PRINT, "PRINT_EXTRA", mapOf("statusCode" to "00", "message" to "Printed"))
    // The print result has a data key, which is null when the reply has no data.
    assertEquals(JavaOnlyMap.of("status", "success", "statusCode", "00", "message", "Printed", "data", null), resolved())
  }

  @Test
  fun reprintReadsPrintExtra() {
    module.performReprintAndEOD(promise)
    started("com.flutterwave.pos.REPRINT", REQUEST_REPRINT)

    // The reply comes under PRINT_EXTRA, and only the derived status is resolved.
    reply(REQUEST_REPRINT, "PRINT_EXTRA", mapOf("statusCode" to "00", "message" to "Done"))
    assertEquals(JavaOnlyMap.of("status", "success"), resolved())
  }

  @Test
  fun transactionHistoryResolvesStatusAndMessage() {
    module.viewTransactionHistory(promise)
    started("com.flutterwave.pos.TRANSACTION_HISTORY", REQUEST_TRANSACTION_HISTORY)

    reply(REQUEST_TRANSACTION_HISTORY, "TRANSACTION_HISTORY_EXTRA", mapOf("statusCode" to "00", "message" to "Shown"))
    assertEquals(JavaOnlyMap.of("status", "success", "message", "Shown"), resolved())
  }

  /**
   * The calls are in request-code order: the loops deliver results with code i + 1, which relies
   * on the codes being 1 to 5 in this order.
   */
  private val jobs = listOf<(Promise) -> Unit>(
    { module.performKeyExchange("Corner Shop", null, it) },
    { module.performTransaction(10.0, false, JavaOnlyArray.of("PURCHASE"), "1.0", it) },
    { module.printReceipt(JavaOnlyArray(), it) },
    { module.performReprintAndEOD(it) },
    { module.viewTransactionHistory(it) })

  @Test
  fun cancelledResultsReject() {
    // The codes are pinned per path: reprint rejects here with REQUEST_REPRINT_ERROR but with
    // REPRINT_ERROR when the app is missing.
    val errors = listOf("KEY_EXCHANGE_ERROR" to "Key exchange failed", "TRANSACTION_ERROR" to "Transaction failed",
      "PRINT_ERROR" to "Printing failed", "REQUEST_REPRINT_ERROR" to "Failed to view Reprint",
      "TRANSACTION_HISTORY_ERROR" to "Transaction history retrieval failed")
    jobs.forEachIndexed { i, job ->
      val promise = mock(Promise::class.java)
      job(promise)
      // A cancelled result has no intent, so the rejection rests on the result code alone.
      context.onActivityResult(activity, i + 1, Activity.RESULT_CANCELED, null)
      verify(promise).reject(errors[i].first, errors[i].second)
    }
  }

  @Test
  fun missingPosAppRejects() {
    // Robolectric then throws ActivityNotFoundException for any intent that no activity handles,
    // as on a device without the POS app.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    val errors = listOf("KEY_EXCHANGE_ERROR" to "Key exchange failed: com.flutterwave.pos.PARAMETERS",
      "TRANSACTION_ERROR" to "Transaction failed: com.flutterwave.pos.TRANSACTION",
      "PRINT_ERROR" to "Printing failed: com.flutterwave.pos.PRINT",
      "REPRINT_ERROR" to "REPRINT failed: com.flutterwave.pos.REPRINT",
      "TRANSACTION_HISTORY_ERROR" to "TRANSACTION HISTORY failed: com.flutterwave.pos.TRANSACTION_HISTORY")
    jobs.forEachIndexed { i, job ->
      val promise = mock(Promise::class.java)
      job(promise)
      // The promise is rejected during the call itself, with no result delivered, and each message
      // ends with the intent action.
      verify(promise).reject(errors[i].first, errors[i].second)
    }
  }

  @Test
  fun receiptLineWithoutBoldRejectsAndStartsNothing() {
    // The line lacks body, alignment and bold; the promise is rejected and no activity is started.
    module.printReceipt(JavaOnlyArray.of(JavaOnlyMap.of("header", "Shop", "textSize", 16)), promise)
    verify(promise).reject(eq("PRINT_ERROR"), anyString())
    assertNull(shadowOf(activity).nextStartedActivityForResult)
  }

  @Test
  fun statusOtherThan00Fails() {
    module.performKeyExchange("Corner Shop", null, promise)
    // A null logo leaves CUSTOM_LOGO off the intent, and statusCode "05" gives "failed" while the
    // ids are still returned.
    assertNull(started("com.flutterwave.pos.PARAMETERS", REQUEST_KEY_EXCHANGE).getStringExtra("CUSTOM_LOGO"))
    reply(REQUEST_KEY_EXCHANGE, "PARAMETERS_EXTRA",
      mapOf("statusCode" to "05", "terminalData" to mapOf("merchantId" to "M1", "terminalId" to "T1")))
    assertEquals(JavaOnlyMap.of("status", "failed", "merchantId", "M1", "terminalId", "T1"), resolved())
  }

  @Test
  fun okWithoutReplyOrTerminalDataResolvesInsteadOfThrowing() {
    jobs.forEachIndexed { i, job ->
      val promise = mock(Promise::class.java)
      job(promise)
      // An OK result without the reply extra must resolve as "failed", not throw or reject.
      context.onActivityResult(activity, i + 1, Activity.RESULT_OK, Intent())
      assertEquals("failed", (resolved(promise) as ReadableMap).getString("status"))
    }
    // A "00" reply without terminalData still succeeds, with null ids; the shared promise was not
    // used by the loop.
    module.performKeyExchange("Corner Shop", null, promise)
    reply(REQUEST_KEY_EXCHANGE, "PARAMETERS_EXTRA", mapOf("statusCode" to "00"))
    assertEquals(JavaOnlyMap.of("status", "success", "merchantId", null, "terminalId", null), resolved())
  }

  @Test
  fun hostResultBeforeAnyCallIsIgnored() {
    // No call is pending, so the test passes as long as nothing throws.
    reply(REQUEST_KEY_EXCHANGE, "PARAMETERS_EXTRA", mapOf("statusCode" to "00"))
  }

  @Test
  fun otherRequestCodesAreIgnored() {
    module.viewTransactionHistory(promise)
    // 42 matches no request, so the pending history promise is never touched.
    reply(42, "TRANSACTION_HISTORY_EXTRA", mapOf("statusCode" to "00"))
    verifyNoInteractions(promise)
  }
}
