// Stand-in for Razorpay Checkout's PaymentResultListener: the activity given to Checkout.open
// gets the payment's outcome through it.
package com.razorpay

interface PaymentResultListener {
    fun onPaymentSuccess(razorpayPaymentId: String?)

    fun onPaymentError(code: Int, response: String?)
}
