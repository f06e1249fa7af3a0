/*
 * Response holding one date and its transactions. Call initTransactionType after parsing, because
 * the type is not in the JSON and each transaction's type stays NULL until then.
 */
package net.soldevel.presenter

import com.google.gson.annotations.SerializedName

import net.soldevel.Type.UsdtTransactionType
import net.soldevel.presenter.entities.ExtraResponse

data class TransactionList (
    @SerializedName("date") val date: String,
    @SerializedName("transactions") val transactions: List<Transaction>
) : ExtraResponse() {
    fun initTransactionType(usdtTransactionType: UsdtTransactionType) {
        transactions.forEach { transaction ->
            transaction.transactionType = usdtTransactionType
        }
    }
}
