// Stand-in for Razorpay Checkout, a billing service: no payment can be made here, so open()
// answers unpaid (onPaymentError on the activity). Only a test may make the next payment succeed,
// by setting Checkout.nextPaymentId; open() then calls onPaymentSuccess with it and clears it.
package com.razorpay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class Checkout {
    fun setImage(image: Int) {
    }

    /**
     * options is ignored here, whereas Razorpay builds the payment form from it.
     */
    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as PaymentResultListener
        val paymentId = nextPaymentId
        nextPaymentId = null
        Handler(Looper.getMainLooper()).post {
            if (paymentId != null) {
                listener.onPaymentSuccess(paymentId)
            } else {
                listener.onPaymentError(PAYMENT_ERROR, "Payment not made: no billing service is available.")
            }
        }
    }

    companion object {
        const val PAYMENT_ERROR = 0

        /** Set by a test only: the id the next open() reports as paid. */
        @JvmStatic
        var nextPaymentId: String? = null

        @JvmStatic
        fun preload(context: Context) {
        }
    }
}
