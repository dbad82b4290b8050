/*
 * Bridges JavaScript calls to an external POS app on the device: each bridge method builds an
 * implicit Intent with its own action and extras, starts it for a result and stores the caller's
 * promise in mPromise. When the external activity finishes, onActivityResult picks the branch by
 * request code, parses that branch's JSON extra with Gson into the nested data classes and settles
 * the stored promise with a React map. Launch failures reject at once, and a result other than
 * RESULT_OK rejects with a fixed message. Only one request can be pending, since every call
 * overwrites the same promise field.
 */
package com.cynetro

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.gson.Gson

class PosRNSDKModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  /**
   * Registering as an activity event listener is what routes results from startActivityForResult
   * into onActivityResult.
   */
  init {
    reactContext.addActivityEventListener(this);
  }

  override fun getName(): String {
    return NAME
  }

  /**
   * Holds only the promise of the most recent call; the result handler settles whichever promise
   * is stored when a result arrives.
   */
  private lateinit var mPromise: Promise

  companion object {
    const val NAME = "PosRNSDK"
    /**
     * Each launch passes one of these codes, and onActivityResult uses it to choose how to parse
     * and which extra key to read.
     */
    const val REQUEST_KEY_EXCHANGE = 1
    const val REQUEST_TRANSACTION = 2
    const val REQUEST_PRINT = 3
    const val REQUEST_REPRINT = 4
    const val REQUEST_TRANSACTION_HISTORY = 5
  }


  @ReactMethod
  fun performKeyExchange(merchantName: String, customLogoUrl: String?, promise: Promise) {
    mPromise = promise
    val intent = Intent("com.flutterwave.pos.PARAMETERS")

    intent.putExtra("MERCHANT_NAME", merchantName)
    // The logo extra is added only when a URL was given, so a null leaves the key absent from the
    // intent.
    customLogoUrl?.let {
      intent.putExtra("CUSTOM_LOGO", it)
    }
    try {
      // Starting an action that no installed app handles throws ActivityNotFoundException, which
      // is caught here and rejects the promise, as is a call made while no activity is current.
      (currentActivity ?: throw IllegalStateException("No current activity")).startActivityForResult(intent, REQUEST_KEY_EXCHANGE)
    } catch (e: Exception) {
      // The exception text is appended, so a missing activity yields "Key exchange failed: No
      // current activity".
      mPromise.reject("KEY_EXCHANGE_ERROR", "Key exchange failed: ${e.message}")
    }
  }

  @ReactMethod
  fun performTransaction(
    amount: Double,
    shouldPrint: Boolean,
    transactionType: ReadableArray,
    appVersion: String,
    promise: Promise
  ) {
    mPromise = promise

    // Copies the JavaScript array into a Kotlin list in order, so Gson can serialize it as a JSON
    // array.
    val transactionTypeList = mutableListOf<String>()
    for (i in 0 until transactionType.size()) {
      transactionTypeList.add(transactionType.getString(i))
    }

    val intent = Intent("com.flutterwave.pos.TRANSACTION")
    // The amount goes out as Double.toString text: 1500.0 becomes "1500.0", and 10000000.0 becomes
    // "1.0E7".
    val payValueObject = FlutterwaveTransaction(amount.toString(), shouldPrint, transactionTypeList, appVersion)
    // The JSON keys come from the property names, e.g.
    // {"amount":"1500.0","shouldPrint":true,"transactionType":["X"],"appVersion":"1.0"}.
    val jsonPayValue = Gson().toJson(payValueObject)

    try {
      intent.putExtra("PAY", jsonPayValue)
      (currentActivity ?: throw IllegalStateException("No current activity")).startActivityForResult(intent, REQUEST_TRANSACTION)
    } catch (e: Exception) {
      mPromise.reject("TRANSACTION_ERROR", "Transaction failed: ${e.message}")
    }
  }

  data class FlutterwaveTransaction(
    val amount: String,
    val shouldPrint: Boolean,
    val transactionType: List<String>,
    val appVersion: String
  )

  @ReactMethod
  fun printReceipt(receiptData: ReadableArray, promise: Promise) {
    mPromise = promise
    val intent = Intent("com.flutterwave.pos.PRINT")

    /**
     * The loop runs inside the try, so an exception from reading any receipt entry rejects with
     * PRINT_ERROR and starts no activity.
     */
    try {
      val printFields = mutableListOf<PrintField>()

      for (i in 0 until receiptData.size()) {
        val map = receiptData.getMap(i)
        // A null header becomes an empty string, while a null body or alignment stays null.
        val header = map.getString("header") ?: ""
        val body = map.getString("body")
        val bold = map.getBoolean("bold")
        val alignment = map.getString("alignment")
        val textSize = map.getInt("textSize")

        printFields.add(PrintField(header, body, alignment, textSize, bold))
      }

      val receipt = Receipt(textFields = printFields)

      // Gson leaves null properties out by default, so a field with no body is serialized without
      // a "body" key.
      val jsonReceipt = Gson().toJson(receipt)

      intent.putExtra("RECEIPT", jsonReceipt)

      (currentActivity ?: throw IllegalStateException("No current activity")).startActivityForResult(intent, REQUEST_PRINT)

    } catch (e: Exception) {
      mPromise.reject("PRINT_ERROR", "Printing failed: ${e.message}")
    }
  }

  data class Receipt(
    val textFields: List<PrintField>
  )

  /**
   * Each element becomes one object in the "textFields" JSON array, keyed by these property names.
   */
  data class PrintField(
    val header: String,
    val body: String?,
    val alignment: String?,
    val textSize: Int,
    val bold: Boolean
  )

  @ReactMethod
  fun performReprintAndEOD(promise: Promise) {
    mPromise = promise
    /**
     * Reprint and history send no extras; only the action and request code differ.
     */
    val intent = Intent("com.flutterwave.pos.REPRINT")

    try {
      (currentActivity ?: throw IllegalStateException("No current activity")).startActivityForResult(intent, REQUEST_REPRINT)
    } catch (e: Exception) {
      mPromise.reject("REPRINT_ERROR", "REPRINT failed: ${e.message}")
    }
  }

  @ReactMethod
  fun viewTransactionHistory(promise: Promise) {
    mPromise = promise
    val intent = Intent("com.flutterwave.pos.TRANSACTION_HISTORY")

    try {
      (currentActivity ?: throw IllegalStateException("No current activity")).startActivityForResult(intent, REQUEST_TRANSACTION_HISTORY)
    } catch (e: Exception) {
      mPromise.reject("TRANSACTION_HISTORY_ERROR", "TRANSACTION HISTORY failed: ${e.message}")
    }
  }

  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    // The listener receives results from every activity of the host, so only these five request
    // codes are handled and any other code is ignored, as is a result that comes before any call.
    if (!::mPromise.isInitialized) return
    // A code outside these five matches no branch, so the promise stays pending.
    when (requestCode) {
      REQUEST_KEY_EXCHANGE -> {
        if (resultCode == Activity.RESULT_OK) {
          val jsonResponse = data?.getStringExtra("PARAMETERS_EXTRA")
          val parameterResponse = Gson().fromJson(jsonResponse, ParameterResponse::class.java)

          val resultMap = Arguments.createMap()

          // Only statusCode "00" gives "success"; "05", or a null parse result from a missing
          // extra, gives "failed", and the ids are then null.
          resultMap.putString("status", if (parameterResponse?.statusCode !="00") "failed" else "success")
          resultMap.putString("merchantId", parameterResponse?.terminalData?.merchantId)
          resultMap.putString("terminalId", parameterResponse?.terminalData?.terminalId)

          mPromise.resolve(resultMap)
        } else {
          mPromise.reject("KEY_EXCHANGE_ERROR", "Key exchange failed")
        }
      }

      REQUEST_TRANSACTION -> {
        if (resultCode == Activity.RESULT_OK) {
          val jsonResponse = data?.getStringExtra("TRANSACTION_EXTRA")
          val transactionResponse = Gson().fromJson(jsonResponse, TransactionResponse::class.java)

          val resultMap = Arguments.createMap()

          resultMap.putString("status", if (transactionResponse?.statusCode !="00") "failed" else "success")
          resultMap.putString("statusCode", transactionResponse?.statusCode)
          resultMap.putString("message", transactionResponse?.message)

          // When data is absent the result still carries an empty map under "data", never null.
          val dataMap = createTransactionDataMap(transactionResponse?.data)
          resultMap.putMap("data", dataMap)

          mPromise.resolve(resultMap)
        } else {
          mPromise.reject("TRANSACTION_ERROR", "Transaction failed")
        }
      }

      REQUEST_PRINT -> {
        if (resultCode == Activity.RESULT_OK) {
          // The print result is parsed with the transaction shape, but only its status and message
          // are passed on, and "data" is set to null explicitly.
          val jsonResponse = data?.getStringExtra("PRINT_EXTRA")
          val transactionResponse = Gson().fromJson(jsonResponse, TransactionResponse::class.java)

          val resultMap = Arguments.createMap()

          resultMap.putString("status", if (transactionResponse?.statusCode !="00") "failed" else "success")
          resultMap.putString("statusCode", transactionResponse?.statusCode)
          resultMap.putString("message", transactionResponse?.message)
          resultMap.putNull("data")

          mPromise.resolve(resultMap)
        } else {
          mPromise.reject("PRINT_ERROR", "Printing failed")
        }
      }

      REQUEST_REPRINT -> {
        if (resultCode == Activity.RESULT_OK) {
          // Reprint reads the same "PRINT_EXTRA" key as printing and returns only the status.
          val jsonResponse = data?.getStringExtra("PRINT_EXTRA")
          val transactionResponse = Gson().fromJson(jsonResponse, TransactionResponse::class.java)

          val resultMap = Arguments.createMap()

          resultMap.putString("status", if (transactionResponse?.statusCode !="00") "failed" else "success")

          mPromise.resolve(resultMap)
        } else {
          mPromise.reject("REQUEST_REPRINT_ERROR", "Failed to view Reprint")
        }
      }

      REQUEST_TRANSACTION_HISTORY -> {
        if (resultCode == Activity.RESULT_OK) {
          val jsonResponse = data?.getStringExtra("TRANSACTION_HISTORY_EXTRA")
          val transactionResponse = Gson().fromJson(jsonResponse, TransactionResponse::class.java)

          val resultMap = Arguments.createMap()

          // History returns just status and message; no transaction list is parsed from the extra.
          resultMap.putString("status", if (transactionResponse?.statusCode !="00") "failed" else "success")

          resultMap.putString("message", transactionResponse?.message)

          mPromise.resolve(resultMap)
        } else {
          mPromise.reject("TRANSACTION_HISTORY_ERROR", "Transaction history retrieval failed")
        }
      }
    }
  }

  /**
   * Required by ActivityEventListener; new intents to the host activity are not used here.
   */
  override fun onNewIntent(intent: Intent?) {
  }

  /**
   * Gson fills these properties by reflection, so a key absent from the JSON can leave a
   * non-null-typed property holding null; the ?. calls on the parsed object handle an entirely
   * null result.
   */
  data class TransactionResponse(
    val statusCode: String,
    val message: String,
    val data: TransactionData
  )

  data class TransactionData(
    val source: String,
    val customerName: String,
    val customerPhone: String,
    val rrn: String,
    val terminalId: String,
    val fee: String,
    val posId: String,
    val amount: String,
    val currencyCode: String,
    val cardHolder: String,
    val expiry: String,
    val authCode: String,
    val cardType: String,
    val refCode: String,
    val type: String,
    val pan: String,
    val responseCode: String,
    val aid: String,
    val maskedPan: String,
    val responseMessage: String,
    val stan: String
  )

  /**
   * terminalData is nullable, so a key-exchange reply without it yields null merchantId and
   * terminalId rather than an error.
   */
  data class ParameterResponse(
    val statusCode: String,
    val message: String,
    val terminalData: TerminalData?
  )

  data class TerminalData(
    val merchantId: String,
    val terminalId: String
  )

  /**
   * Builds one map per element in array order; an empty array gives an empty WritableArray.
   */
  private fun createTransactionDataArray(dataArray: Array<TransactionData>): com.facebook.react.bridge.WritableArray {
    val array = Arguments.createArray()
    for (data in dataArray) {
      array.pushMap(createTransactionDataMap(data))
    }
    return array
  }

  private fun createTransactionDataMap(data: TransactionData?): com.facebook.react.bridge.WritableMap {
    val map = Arguments.createMap()
    // A null argument skips every put and returns an empty map; otherwise all fields are copied
    // under keys matching their property names.
    data?.let {
      map.putString("source", it.source)
      map.putString("customerName", it.customerName)
      map.putString("customerPhone", it.customerPhone)
      map.putString("rrn", it.rrn)
      map.putString("terminalId", it.terminalId)
      map.putString("fee", it.fee)
      map.putString("posId", it.posId)
      map.putString("amount", it.amount)
      map.putString("currencyCode", it.currencyCode)
      map.putString("cardHolder", it.cardHolder)
      map.putString("expiry", it.expiry)
      map.putString("authCode", it.authCode)
      map.putString("cardType", it.cardType)
      map.putString("refCode", it.refCode)
      map.putString("type", it.type)
      map.putString("pan", it.pan)
      map.putString("responseCode", it.responseCode)
      map.putString("aid", it.aid)
      map.putString("maskedPan", it.maskedPan)
      map.putString("responseMessage", it.responseMessage)
      map.putString("stan", it.stan)
    }
    return map
  }
}
