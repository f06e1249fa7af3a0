/*
 * Creates a simple addition question from two random digits, keeps its answer, and counts wrong
 * tries until the next question resets them.
 */
@file:JvmName("NumberVerificationManagerKt")

package net.soldevel.Helper

import net.soldevel.Utils.EditUtil

const val NUMBER_QUANTITY = 2

class NumberVerificationManager {

    private val numberList = mutableListOf<Int>()
    var errorCount = 0

    fun initQuestion() {
        errorCount = 0
        numberList.clear()

        for (i in 1..NUMBER_QUANTITY) {
            // Each digit is 0 to 9, so for 3 and 5 the question reads "3+5=" and the answer is
            // "8".
            val randomNum = (Math.random() * 10).toInt()
            numberList.add(randomNum)
        }
    }

    fun getAnswer(): String {
        var total = 0
        numberList.forEach { total += it }

        return total.toString()
    }

    fun getQuestion(): String {
        var question = ""
        numberList.forEach { question += "$it+" }

        return "${EditUtil.removeEndTargetChar(question, "+")}="
    }

    fun addErrorCount() {
        errorCount++
    }
}
