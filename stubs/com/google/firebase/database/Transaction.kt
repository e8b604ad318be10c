// Stand-in for Firebase Realtime Database's transactions: the handler gets the current value as
// MutableData, returns Transaction.success(data), and the result is written before onComplete;
// Transaction.abort() writes nothing and completes uncommitted.
package com.google.firebase.database

object Transaction {
    interface Handler {
        fun doTransaction(currentData: MutableData): Result

        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    class Result internal constructor(internal val data: MutableData?)

    fun success(resultData: MutableData) = Result(resultData)

    fun abort() = Result(null)
}

class MutableData internal constructor(var value: Any?)
